package app.ads;

/** One row of the block/whitelist table. */
public class WhitelistEntry {
    private String prefix;
    private String phoneNo;
    private int blockType;
    private String name;
    private boolean whitelist;
    private int profile;
    private int itemId;

    public WhitelistEntry() {
    }

    public WhitelistEntry(String prefix, String phoneNo, int blockType, String name, boolean whitelist, int profile, int itemId) {
        this.prefix = prefix;
        this.phoneNo = phoneNo;
        this.blockType = blockType;
        this.name = name;
        this.whitelist = whitelist;
        this.profile = profile;
        this.itemId = itemId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public int getBlockType() {
        return blockType;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isWhitelist() {
        return whitelist;
    }

    public void setWhitelist(boolean whitelist) {
        this.whitelist = whitelist;
    }

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
