// Stand-in for the platform class kd.bos.entity.botp.CRFormula: a value formula, read from JSON
// {"expression": "..."}.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
