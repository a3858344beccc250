package coldfusion.securityanalyzer.rules;

/**
 * What a value comes from: a constant (its text), a function (its name) or a variable (its name).
 */
public class VariableType {

    private final String type;
    private final String value;

    public VariableType(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /** constant, function or variable. */
    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
