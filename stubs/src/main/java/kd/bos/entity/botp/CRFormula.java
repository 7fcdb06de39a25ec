package kd.bos.entity.botp;

/**
 * Stand-in for the platform class: a value formula, read from JSON {"expression": "..."}.
 */
public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
