/*
 * Static factory that builds a DefaultPlaybackEngine from the context, engine config and track
 * source.
 */
package unnamed;

import android.content.Context;

public abstract class PlayerFactory {
    static PlaybackEngine create(Context context, EngineConfig config, TrackSource source, AnalyticsSink sink) {
        return new DefaultPlaybackEngine(context, config, source);
    }
}
