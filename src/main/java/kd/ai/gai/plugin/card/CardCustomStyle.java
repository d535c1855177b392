/*
 * Builds one CSS text for a list of navigation cards. The constructor adds shared background and
 * hover rules, setCardRowStyle adds per-row rules that hide buttons, and getStyle returns
 * everything added so far. Rules only accumulate, so each row should be styled once before the
 * text is read.
 */
package kd.ai.gai.plugin.card;

/**
 * 集中生成导航卡片相关的CSS样式。
 *
 */
class CardCustomStyle {
    /** 用StringBuilder保存样式，最后一次生成完整的CSS */
    private StringBuilder sbStyle = new StringBuilder();

    /**
     * 构造函数自动定义共用的样式
     */
    public CardCustomStyle() {
        // 上层NavigationCard (整个背景色)
        // 卡片默认的背景色及透明度
        sbStyle.append("${ opacity: 0.92;background: #F2F7FF; }\n");

        // 鼠标悬停时的使用的CSS (整个背景色)
        // 卡片HOVER后的背景色
        sbStyle.append("$:hover { background:white; }\n");

        // 子元素，鼠标HOVER后的效果： (卡片标题)
        //卡片HOVER后的标题颜色
        sbStyle.append("$:hover >div:first-child { color:#256EF5; }\n");
    }

    /**
     * 获取CSS的String形式
     * @return 最终生成的CSS。
     */
    public String getStyle() {
        // Returns the accumulated text without clearing it, so a later call also includes all
        // earlier rules.
        return sbStyle.toString();
    }

    /**
     * 设置某行卡片的按钮样式：不需显示按钮时隐藏整个按钮区，否则隐藏没有事件的按钮。
     * @param rowIndex 卡片行号，从0开始
     * @param data 卡片数据
     */
    public void setCardRowStyle(int rowIndex, NavigationCardData data) {
        // With no buttons needed, the whole last child is hidden with visibility, which keeps its
        // space; nth-child counts from 1, so row 0 maps to nth-child(1).
        if (!data.isNeedShowButton()) {
            // 设置第rowIndex行下子按钮不可见
            sbStyle.append(String.format(
                    "$:nth-child(%s) >div:last-child { visibility:hidden; }\n",
                    rowIndex + 1));
        } else {
            // 依次遍历NavigationButtonKey，如果缺哪个就隐藏哪个
            NavigationButtonKey[] buttonKeys = NavigationButtonKey.values();
            // Each key whose action is null gets its own display:none rule, using the key's id as
            // the button's position; e.g. rowIndex 2 missing id 3 yields nth-child(3)
            // >div:last-child>:nth-child(3).
            for (NavigationButtonKey key : buttonKeys) {
                if (data.getButtonAction(key) == null) {
                    // 设置第rowIndex行下子按钮不可见
                    sbStyle.append(String.format(
                            "$:nth-child(%s) >div:last-child>:nth-child(%s) {display: none;}\n",
                            rowIndex + 1,
                            key.getId()
                    ));
                }
            }
        }
    }
}
