package cn.ixvolia.photoimaging.data.entity;

/**
 * Description: 列表的表头
 */
public class Title {
    private String id;
    private String name;

    public Title(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
