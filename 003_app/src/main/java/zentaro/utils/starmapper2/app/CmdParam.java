package zentaro.utils.starmapper2.app;

/**
 * Description of a command line parameter used with definitions of all
 * accepted parameters
 */
class CmdParam {
    /**
     * Compared exactly with a command line token, so it includes the leading dash.
     */
    final String name;  // name of the param
    final int argc;     // number of additional args

    CmdParam(String name, int argc) {
        this.name = name;
        this.argc = argc;
    }
}
