/*
 * Holds one route's id, text and state; MemoryAdapter, MemoryFragment and TrackPiece draw states
 * 0, 1 and 2 as white, green and yellow icons.
 */
package mjw.remotecs2;

public class Route {

    // id of this memory entry
    private int id = 0;
    private String uuid = "";

    private int s88Input ;

    private String text = "";

    private int state = 0;

    private boolean visible;

    public Route(int id, String uuid) {
        this.uuid = uuid ;
        this.id = id ;

        text = "";
        s88Input = 0;
        state = 0;
        visible = true ;
    }

    int getId() {
        return id;
    }

    String getText() {
        return text;
    }

    int getState() {
        return state;
    }

    void setText(String text) {
        this.text = text;
    }

    void setS88Input(int s88Input) {
        this.s88Input = s88Input;
    }

    void setState(int state) {
        this.state = state;
    }

}
