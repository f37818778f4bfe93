/*
 * Holds the settings of one accessory and derives a decoder id, a display label and type-dependent
 * flags from them. The constructor fills every text field with an empty string and marks the
 * position as unset with -1. applyType then sets flags and a start position according to the type
 * string. getDecoderId adds a protocol-dependent offset to the address.
 */
package mjw.remotecs2;

public class Accessory {
    private String name;
    private int address;
    private String displayName;
    private String type;
    private String description;
    private String protocol;
    private String icon;
    private String extra;
    private String ports;
    private int outputs;
    private int position;
    private boolean locked;
    private boolean threeWay;
    private boolean doubleSlip;
    private boolean hasSignal;

    public Accessory(int addr, String n ) {
        name = n;
        address = addr;
        displayName="";
        type="";
        description="";
        protocol="";
        icon="";
        extra="";
        ports="";
        outputs=0;
        // -1 marks "no position yet"; applyType only gives signal-type accessories position 0
        // while the value is still -1.
        position=-1;
        locked=false;
        threeWay=false;
        doubleSlip=false;
        hasSignal=false;
    }

    /**
     * Offsets the address by 12287, or by 14335 when the protocol is exactly "dcc". For example,
     * address 5 gives 12292, or 14340 with "dcc".
     */
    int getDecoderId() {
        int id = 12287;
        if (protocol.compareTo("dcc")==0) {
            id=14335;
        }
        return address + id;
    }

    /**
     * Falls back to the address as digits when no display name was set. For example, address 12
     * with an empty name gives "12".
     */
    String getDisplayName() {
        String str;
        if (displayName.length()==0)
            str = String.valueOf(address);
        else
            str = displayName;
        return str;
    }


    /**
     * The argument must not be null because compareTo is called on it. The two two-drive types
     * overwrite any position with address+1. The signal types only fill in position 0 when it is
     * unset. Unmatched types change nothing but the stored type.
     */
    void applyType(String _type) {
        type = _type;
        if (type.compareTo("dkw_2antrieb")==0) {
            this.setPosition(address+1);
            this.doubleSlip=true;
        } else if (type.compareTo("dreiwegweiche")==0) {
            this.setPosition(address+1);
            this.threeWay=true;
        } else if (type.compareTo("entkupplungsgleis")==0) {
            this.hasSignal=true;
            if (position==-1) {
                this.position=0;
            }
        } else if (type.compareTo("std_rot")==0) {
            this.hasSignal=true;
            if (position==-1) {
                this.position=0;
            }
        } else if (type.compareTo("std_gruen")==0) {
            this.hasSignal=true;
            if (position==-1) {
                this.position=0;
            }
        } else if (type.compareTo("k84_ausgang")==0) {
            outputs=1;
        } else if (type.compareTo("k84_doppelausgang")==0) {
            outputs=1;
        }
    }

    int getAddress() { return this.address; }
    String getDescription() { return this.description; }
    int getPosition() { return this.position; }
    String getType(){return this.type ;}
    String getName() {return this.name; }

    int getOutputs() {return this.outputs; }
    boolean hasSignal() {return this.hasSignal; }

    void setProtocol(String CS1_protocol ) {
        this.protocol= CS1_protocol ;
    }
    void setDisplayName(String displName ) {
        this.displayName= displName;
    }
    void setDescription(String string) {
        description = string;
    }
    void setPosition(int pos ) { this.position = pos; }
    void setIcon(String cs1_icon ) {
        this.icon= cs1_icon;
    }
    void setExtra( String s ) {
        this.extra= s;
    }
    void setOutputs(int value ) {
        this.outputs = value;
    }

}
