package devices;

/**
 * Reader models by the name a reader reports in TerminalInfo.getModel().
 */
public enum TerminalModel {
    WALKER_2_0_BT("WALKER 2.0 BT"),
    WALKER_C2X("WALKER C2X"),
    WALKER_C2X_BT("WALKER C2X BT");

    public final String modelName;

    TerminalModel(String modelName) {
        this.modelName = modelName;
    }
}
