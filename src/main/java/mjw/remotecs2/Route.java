package mjw.remotecs2;

/**
 * One route entry with its display text and a state of 0 (white), 1 (green) or 2 (yellow) as shown
 * in the icons.
 */
public class Route {

    // id of this memory entry
    private int id = 0;
    private String uuid = "";

    private int priority ;

    private String text = "";

    private int state = 0;

    private boolean visible;

    public Route(int id, String uuid) {
        this.uuid = uuid ;
        this.id = id ;

        text = "";
        priority = 0;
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

    void setPriority(int priority) {
        this.priority = priority;
    }

    void setState(int state) {
        this.state = state;
    }

}
