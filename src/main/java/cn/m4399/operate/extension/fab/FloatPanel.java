package cn.m4399.operate.extension.fab;

/**
 * What the floating ball's presenter offers: the ball window, its tips and its listener.
 */
interface FloatPanel {

    void setEnabled(boolean enable);

    void addItem(FabFactory.TipConfig tip);

    void show();

    void hide();

    void setListener(FabFactory.FabListener listener);

    boolean isActive();

    void bind(FabFactory.TipConfig tip, FabFactory.TipActionListener actionListener);

    void release();
}
