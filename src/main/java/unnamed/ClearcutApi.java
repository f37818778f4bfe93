/*
 * Declares no members of its own and only extends BaseApi.
 */
package unnamed;

public interface ClearcutApi extends BaseApi {
}
