/*
 * Chainable holder of a text and a label. The label starts empty, while the text stays null until
 * set.
 */
package cn.m4399.operate;

public final class TextSpec {
    private String text;
    private String label = "";

    public TextSpec setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public TextSpec setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }
}
