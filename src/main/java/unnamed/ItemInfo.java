package unnamed;

/**
 * 项目属性。
 * 
 */
public final class ItemInfo {

    /**
     * This is a plain holder of an item's display fields. The setters are package-private, so only
     * code in this package fills it.
     */
    private String  name;
    private String  label;
    private String  hint;
    private String  icon;
    private String  tip;
    /**
     * count and index default to 0, and the strings default to null until they are set.
     */
    private int     count;
    private int     index;

    /**
     * 获得数量。
     * 
     * @return 数量。
     */
    public final int getCount() {

        return count;
    }

    /**
     * 获得图标路径。
     * 
     * @return 图标路径。
     */
    public final String getIcon() {

        return icon;
    }

    /**
     * 获得项目提示。
     * 
     * @return 项目提示。
     */
    public final String getHint() {

        return hint;
    }

    /**
     * 获得索引。
     * 
     * @return 索引。
     */
    public final int getIndex() {

        return index;
    }

    /**
     * 获得显示标签。
     * 
     * @return 标签显示。
     */
    public final String getLabel() {

        return label;
    }

    /**
     * 获得一个项目的物品名字。
     * 
     * @return 项目名。
     */
    public final String getName() {

        return name;
    }

    /**
     * 获取描述信息。
     * 
     * @return 描述信息。
     */
    public final String getTip() {

        return tip;
    }

    /**
     * 设置项目名。
     * 
     * @param str 新项目的名字。
     */
    final void setName(String str) {

        name = str;
    }

    /**
     * 设置标签。
     * 
     * @param str 项目的可用名称。
     */
    final void setLabel(String str) {

        label = str;
    }

    /**
     * 设置索引。
     * 
     * @param i 索引。
     */
    final void setIndex(int i) {

        index = i;
    }

    /**
     * 设置项目的提示信息。
     * 
     * @param str 项目的工具提示。
     */
    final void setHint(String str) {

        hint = str;
    }

    /**
     * 设置项目图标的路径。
     * 
     * @param str 项目图标的路径。
     */
    final void setIcon(String str) {

        icon = str;
    }

    /**
     * 设置数量。
     * 
     * @param i 数量。
     */
    final void setCount(int i) {

        count = i;
    }

    /**
     * 设置描述信息。
     * 
     * @param str 描述信息。
     */
    final void setTip(String str) {

        tip = str;
    }
}
