/*
 * Models one cell of a track layout. The constructor parses the hex code into column, row and
 * sub-address, and setters then fill in type, info, memory id, rotation and states. getIcon
 * combines the type with live state read from MainActivity's shared maps (accessory outputs
 * through magnetIndexByName and magnetArticlesByIndex, route state through routesById) and the
 * piece's own s88 state to pick a drawable. isSwitchable, isArrow, isCoupler and isRoute classify
 * the piece by its type string, and applyState pushes a new state into a linked Route.
 */
package mjw.remotecs2;

import java.util.HashMap;

import unnamed.ScreenUtils;

public class TrackPiece {

    private String uuid = "";

    private String code = "";
    private String info = "";
    private String type = "";
    private String label = "";

    /**
     * The constructor sets rotation and output to 0, replacing these initial values; a memoryId of
     * -1 means no linked accessory or route.
     */
    private int rotation = -1;
    private int memoryId = -1;
    private int output = -1;

    /**
     * For s88 types a value of 0 draws the "on" icon, so the default 1 starts as off.
     */
    private int s88State = 1;
    private int state = -1;

    /**
     * A value of -1 in col or row means the code could not be parsed into a position, which
     * hasPosition reports.
     */
    private int col = -1 ;   // column (position in screen of origin)
    private int row = -1 ;   // rows (position in screen of origin)
    private int subAddress = 0 ;

    public TrackPiece(String uuid, String code) {
        this.uuid = uuid;
        this.code = code ;

        info = "";
        type = "";
        label = "";
        rotation = 0;
        memoryId = -1;
        output = 0;
        state = -1;
        s88State = 1;
        col = -1 ;
        row = -1 ;

        // split code into column/row - code is of type 0x40340102
        byte[] bytes = ScreenUtils.hexToBytes(code.substring(2)) ;

        // Bytes are read from the end. For {0x40, 0x34, 0x01, 0x02}, 0x02 is column 2, 0x01 is row
        // 1, 0x34 is sub-address 52, and the first byte is ignored. Shorter codes drop fields from
        // the front, so {0x05, 0x07} gives row 5 and column 7. Any other length leaves column and
        // row at -1. The code needs two leading characters before the hex digits, or substring
        // throws.
        if (bytes.length == 4) {
            col = ScreenUtils.toUnsignedInt(bytes[3]) ;
            row = ScreenUtils.toUnsignedInt(bytes[2]) ;
            subAddress = ScreenUtils.toUnsignedInt(bytes[1]) ;
        } else if (bytes.length == 3) {
            col = ScreenUtils.toUnsignedInt(bytes[2]) ;
            row = ScreenUtils.toUnsignedInt(bytes[1]) ;
            subAddress = ScreenUtils.toUnsignedInt(bytes[0]) ;
        } else if (bytes.length == 2) {
            col = ScreenUtils.toUnsignedInt(bytes[1]);
            row = ScreenUtils.toUnsignedInt(bytes[0]);
            subAddress = 0 ;
        }
        else if (bytes.length == 1) {
            col = ScreenUtils.toUnsignedInt(bytes[0]) ;
            row = 0 ;
            subAddress = 0 ;
        }
    }

    /**
     * Gets the icon resource (stored in the res/drawable directory) that depicts the type
     * of track piece represented by this object. Multiple icon representations are used to
     * show the state, e.g. red for off and green for on.
     *
     * The current state comes from the Accessory object in MainActivity.magnetArticlesByIndex
     * whose index is looked up with this TrackPiece's memory id in MainActivity.magnetIndexByName.
     *
     * @return a drawable resource integer
     */
    int getIcon() {
        // std_rot is the fallback when no branch picks another icon, e.g. a three-way turnout
        // whose state is 3.
        int iconId = R.drawable.std_rot;
        Accessory magnetArticle = null;

        // Two lookups link the piece to its accessory: memoryId is the int key into
        // magnetIndexByName, and the index found there, turned into a string, is the key into
        // magnetArticlesByIndex. If either step is missing, magnetArticle stays null.
        int index = -1;
        if (MainActivity.magnetIndexByName.containsKey(this.memoryId)) {
            index = MainActivity.magnetIndexByName.get(this.memoryId);
        }

        if (index != -1) {
            if (MainActivity.magnetArticlesByIndex.containsKey(String.valueOf(index))) {
                magnetArticle = MainActivity.magnetArticlesByIndex.get(String.valueOf(index));
            }
        }

        // magnetState starts at 0, so a piece without an accessory is drawn as if its output were
        // 0.
        int magnetState = 0;
        if (magnetArticle != null) {
            magnetState = magnetArticle.getOutputs();
        }

        // A piece with no type but some info gets the unknown icon at once; with no type and no
        // info it falls through to the final output check.
        if (type.length() == 0) {
            if (info.length() > 0) {
                iconId = R.drawable.unknown;
                return iconId;
            }
        }

        if (type.compareTo("gerade") == 0) {
            iconId = R.drawable.gerade;

        } else if (type.compareTo("kreuzung") == 0) {
            iconId = R.drawable.kreuzung;
        } else if (type.compareTo("unterfuehrung") == 0) {
            iconId = R.drawable.unterfuehrung;
        } else if (type.compareTo("prellbock") == 0) {
            iconId = R.drawable.prellbock;
        } else if (type.compareTo("bogen") == 0) {
            iconId = R.drawable.bogen;
        } else if (type.compareTo("doppelbogen") == 0) {
            iconId = R.drawable.doppelbogen;
        } else if (type.compareTo("tunnel") == 0) {
            iconId = R.drawable.tunnel;
        } else if (type.compareTo("linksweiche") == 0) {
            // When the accessory is of the opposite hand, its output is inverted before the icon
            // is chosen, so a left turnout tied to a right-turnout accessory with output 0 is
            // drawn straight (gerade).
            if (magnetArticle != null && magnetArticle.getType().compareTo("rechtsweiche") == 0) {
                if (magnetState == 0) {
                    magnetState = 1;
                } else {
                    magnetState = 0;
                }
            }
            if (magnetState == 0) {
                iconId = R.drawable.gb_weiche_links_gebogen;
            } else {
                iconId = R.drawable.gb_weiche_links_gerade;
            }
        } else if (type.compareTo("rechtsweiche") == 0) {
            // Same inversion for the mirrored case: a right turnout on a left-turnout accessory
            // with output 1 is drawn curved (gebogen).
            if (magnetArticle != null && magnetArticle.getType().compareTo("linksweiche") == 0) {
                if (magnetState == 0) {
                    magnetState = 1;
                } else {
                    magnetState = 0;
                }
            }
            if (magnetState == 0) {
                iconId = R.drawable.gb_weiche_rechts_gebogen;
            } else {
                iconId = R.drawable.gb_weiche_rechts_gerade;
            }
        } else if (type.compareTo("dreiwegweiche") == 0) {
            // States outside 0..2 keep the std_rot fallback.
            if (magnetState == 0) {
                iconId = R.drawable.gb_weiche_dreiweg_gerade;
            } else if (magnetState == 1) {
                iconId = R.drawable.gb_weiche_dreiweg_links;
            } else if (magnetState == 2) {
                iconId = R.drawable.gb_weiche_dreiweg_rechts;
            }
        } else if (type.compareTo("yweiche") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.gb_y_weiche_rechts;
            } else {
                iconId = R.drawable.gb_y_weiche_links;
            }
        } else if (type.compareTo("dkweiche") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.gb_weiche_kreuz_gebogen;
            } else {
                iconId = R.drawable.gb_weiche_kreuz_gerade;
            }
        } else if (type.compareTo("dkweiche_2") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.gb_weiche_kreuz_gebogen_oben;
            } else if (magnetArticle.getOutputs() == 1) {
                iconId = R.drawable.gb_weiche_kreuz_gerade_quer;
            } else if (magnetArticle.getOutputs() == 2) {
                iconId = R.drawable.gb_weiche_kreuz_gebogen_unten;
            } else if (magnetArticle.getOutputs() == 3) {
                iconId = R.drawable.gb_weiche_kreuz_gerade_hoch;
            } else {
                iconId = R.drawable.unknown;
            }
        } else if (type.compareTo("signal") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.signal_hp01_rot;
            } else {
                iconId = R.drawable.signal_hp01_gruen;
            }
        } else if (type.compareTo("signal_hp02") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.signal_hp012_rot;
            } else {
                iconId = R.drawable.signal_hp012_gruen_gelb;
            }
        } else if (type.compareTo("signal_hp012") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.signal_hp012_rot;
            } else if (magnetState == 1) {
                iconId = R.drawable.signal_hp012_gruen;
            } else {
                iconId = R.drawable.signal_hp012_gruen_gelb;
            }
        } else if (type.compareTo("signal_hp012s") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.signal_hp012_rot;
            } else if (magnetState == 1) {
                iconId = R.drawable.signal_hp012_gruen;
            } else {
                iconId = R.drawable.signal_hp012_gruen_gelb;
            }
        } else if (type.compareTo("signal_sh01") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.sperrsignal_rot;
            } else {
                iconId = R.drawable.sperrsignal_weiss;
            }
        } else if (type.compareTo("signal_p_hp012") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.signal_hp012_rot;
            } else if (magnetState == 1) {
                iconId = R.drawable.signal_hp012_gruen;
            } else {
                iconId = R.drawable.signal_hp012_gruen_gelb;
            }
        } else if (type.compareTo("signal_p_hp012s") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.signal_hp012_sh01_2x_rot;
            } else if (magnetState == 1) {
                iconId = R.drawable.signal_hp012_sh01_gruen;
            } else if (magnetState == 2) {
                iconId = R.drawable.signal_hp012_sh01_gruen_gelb;
            } else {
                iconId = R.drawable.signal_hp012_sh01_rot;
            }
        } else if (type.compareTo("signal_f_hp01") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.formsignal_h01_rot;
            } else {
                iconId = R.drawable.formsignal_h01_gruen;
            }
        } else if (type.compareTo("signal_f_hp02") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.formsignal_h012_rot;
            } else {
                iconId = R.drawable.formsignal_h012_gelb_gruen;
            }
        } else if (type.compareTo("signal_f_hp012") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.formsignal_h012_rot;
            } else if (magnetState == 1) {
                iconId = R.drawable.formsignal_h012_gruen;
            } else {
                iconId = R.drawable.formsignal_h012_gelb_gruen;
            }
        } else if (type.compareTo("signal_f_hp012s") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.formsignal_h012_rot;
            } else if (magnetState == 1) {
                iconId = R.drawable.formsignal_h012_gruen;
            } else {
                iconId = R.drawable.formsignal_h012_gelb_gruen;
            }
        } else if (type.startsWith("signal_f")) {
            // Reached for any other type starting with signal_f, because the exact names above are
            // tested first; this prefix test has to stay ahead of the plain signal test below,
            // which would also match these names.
            if (magnetState == 0) {
                iconId = R.drawable.formsignal_h012_rot;
            } else {
                iconId = R.drawable.formsignal_h012_gruen;
            }
        } else if (type.startsWith("signal")) {
            // Any remaining type starting with signal is drawn as a two-aspect light signal.
            if (magnetState == 0) {
                iconId = R.drawable.signal_hp01_rot;
            } else {
                iconId = R.drawable.signal_hp01_gruen;
            }
        } else if (type.compareTo("entkuppler") == 0) {
            iconId = R.drawable.gb_entkupplung;
        } else if (type.compareTo("s88kontakt") == 0) {
            // s88 pieces use their own s88State rather than the accessory output, and 0 draws the
            // on icon.
            if (s88State == 0) {
                iconId = R.drawable.gerade_s88_on;
            } else {
                iconId = R.drawable.gerade_s88_off;
            }
        } else if (type.compareTo("s88bogen") == 0) {
            if (s88State == 0) {
                iconId = R.drawable.bogen_s88_on;
            } else {
                iconId = R.drawable.bogen_s88_off;
            }
        } else if (type.compareTo("fahrstrasse") == 0) {
            // Routes keep their own state in Route, looked up by memory id as a string key,
            // rather than in the accessory outputs.
            Route memory = null;
            // A missing id, a Route not in routesById, or a state outside 0..2 gives the unknown
            // icon.
            if (this.memoryId != -1) {
                if (MainActivity.routesById.containsKey(String.valueOf(this.memoryId))) {
                    memory = MainActivity.routesById.get(String.valueOf(this.memoryId));
                }
            }
            if (memory != null) {
                if (memory.getState() == 0) {
                    iconId = R.drawable.memory_white_icon;
                } else if (memory.getState() == 1) {
                    iconId = R.drawable.memory_green_icon;
                } else if (memory.getState() == 2) {
                    iconId = R.drawable.memory_yellow_icon;
                } else {
                    iconId = R.drawable.unknown;
                }
            } else {
                iconId = R.drawable.unknown;
            }
        } else if (type.compareTo("k84_einfach") == 0) {
            if (magnetState == 0) {
                iconId = R.drawable.k84_open;
            } else {
                iconId = R.drawable.k84;
            }
        } else if (type.compareTo("k84_doppelt") == 0) {
            // States outside 0..2 keep the std_rot fallback.
            if (magnetState == 0) {
                iconId = R.drawable.k84_doppel_links;
            } else if (magnetState == 1) {
                iconId = R.drawable.k84_doppel_off;
            } else if (magnetState == 2) {
                iconId = R.drawable.k84_doppel_rechts;
            }
        } else if (type.compareTo("pfeil") == 0) {
            iconId = R.drawable.pfeil_rechts;
        } else if (type.startsWith("schiebebuehne")) {
            iconId = R.drawable.unknown;
        } else if (type.startsWith("drehscheibe")) {
            iconId = R.drawable.unknown;
        }



        else if (magnetState == 1) {
            // Reached only for types matched by none of the names above, including an empty type
            // with empty info: output 1 shows green, and anything else keeps std_rot.
            iconId = R.drawable.std_gruen;
        }
        return iconId;
    }

    /**
     * Sensors, routes, arrows, couplers, transfer tables and turntables are not switched by a tap;
     * every other type is.
     */
    boolean isSwitchable() {
        if (type.compareTo("s88kontakt") == 0) {
            return false;
        } else if (type.compareTo("s88bogen") == 0) {
            return false;
        } else if (type.compareTo("fahrstrasse") == 0) {
            return false;
        } else if (type.compareTo("pfeil") == 0) {
            return false;
        } else if (type.startsWith("schiebebuehne")) {
            return false;
        } else if (type.startsWith("drehscheibe")) {
            return false;
        } else if (type.startsWith("entkuppler")) {
            return false;
        }
        return true;
    }

    /**
     * Only route pieces with a known memory id change anything; the piece's own rotation field is
     * left as it is.
     */
    void applyState(int state) {
        // The type is not checked: any piece whose memory id is a key in routesById hands the
        // state to that Route, and the piece's own state field is not changed.
        Route memory = null;
        if (this.memoryId != -1) {
            if (MainActivity.routesById.containsKey(String.valueOf(this.memoryId))) {
                memory = MainActivity.routesById.get(String.valueOf(this.memoryId));
            }
        }

        if (memory != null) {
            memory.setState(state);
        }
    }

    void setType(String type) {
        this.type = type;
        // Arrow pieces get memory id 0 when none was set, so they do not keep -1 after setType; a
        // later setMemoryId still overwrites it.
        if (type.compareTo("pfeil") == 0) {
            if (memoryId < 0) {
                memoryId = 0;
            }
        }
    }

    int getMemoryId() {
        return memoryId;
    }

    int getRotation() {
        return rotation;
    }

    String getCode() {
        return code;
    }

    int getSubAddress() {
        return subAddress;
    }

    int getCol() {
        return col;
    }

    int getRow() {
        return row;
    }

    String getInfo() {
        return info;
    }

    String getType() {
        return type;
    }

    boolean isArrow() {
        return type.compareTo("pfeil") == 0 ;
    }

    boolean isCoupler() {
        // Matches any type starting with entkuppler, as isSwitchable does, while getIcon draws the
        // coupler icon only for the exact name.
        if (type.startsWith("entkuppler")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The constructor sets output to 0, so this stays false until a positive output is set.
     */
    boolean isGreenOutput() {
        return output > 0;
    }

    boolean isRoute() {
        return type.compareTo("fahrstrasse") == 0;
    }

    boolean hasPosition() {
        // Both stay -1 when the constructor could not parse the code, so this is false then.
        return col >= 0 && row >= 0 ;
    }

    void setMemoryId(int memoryId) {
        this.memoryId = memoryId;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    void setLabel(String label) {
        this.label = label;
    }

     void setSubAddress(int subAddress) {
        this.subAddress = subAddress;
    }

    void setS88State(int s88State) {
        this.s88State = s88State;
    }

    void setOutput(int output) {
        this.output = output;
    }

    void setInfo(String info) {
        this.info = info;
    }

    void setState(int state) {
        this.state = state;
    }
}
