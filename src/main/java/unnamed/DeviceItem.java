package unnamed;

/**
 * One row of the station list: a found, saved or demo station, or the row for adding an address
 * by hand.
 */
public class DeviceItem {
    public String name;
    public String serial;
    public String address;
    public boolean inUse;
    /**
     * Only the row for adding an address by hand has addNew set.
     */
    public boolean addNew = false;
    /**
     * Empty unless set after construction.
     */
    public String description = "";

    public DeviceItem(String name, String serial, String address, boolean inUse) {
        this.name = name;
        this.serial = serial;
        this.address = address;
        this.inUse = inUse;
    }
}
