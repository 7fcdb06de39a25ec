/*
 * Holds the outcome of one credit check: whether it passed, a message type and text, the bill
 * number, the scheme id and entity key, and the direction, balance, amount and unit values. A
 * result is built through one of three constructors and the rest is filled in through setters. The
 * scheme id and entity key have no setters, so only the scheme constructor can give them values.
 */
package kd.scmc.ccm.business.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 信控检查结果。
 * Only plain values are held, so fastjson turns a list of results into a list of maps that the
 * callers of invokeMicroService read.
 */
public class CheckResult implements Serializable {

    private boolean success;
    private String messageType;
    private String message;
    private String billno;
    /**
     * Set only by the scheme constructor; it stays 0 when the result is built any other way.
     */
    private long schemeId;
    /**
     * Set only by the scheme constructor; it stays null otherwise.
     */
    private String entityKey;
    private String direction;
    private BigDecimal balance;
    private BigDecimal amount;
    private long unit;

    public CheckResult() {
    }

    /**
     * Leaves billno, scheme id, entity key, direction and the amounts at their defaults of null or
     * 0.
     */
    public CheckResult(boolean success, String messageType, String message) {
        this.success = success;
        this.messageType = messageType;
        this.message = message;
    }

    /**
     * Keeps the scheme's id only, not the scheme itself.
     */
    public CheckResult(CreditScheme scheme, String entityKey) {
        // scheme must not be null here. success stays false and message stays null until the
        // setters are called.
        this.schemeId = scheme.getId();
        this.entityKey = entityKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Prints only success, messageType, message, billno, schemeId and entityKey; direction,
        // balance, amount and unit are not shown.
        return "{" +
                "success=" + success +
                ", messageType='" + messageType + '\'' +
                ", message='" + message + '\'' +
                ", billno='" + billno + '\'' +
                ", schemeId=" + schemeId +
                ", entityKey='" + entityKey + '\'' +
                '}';
    }
}
