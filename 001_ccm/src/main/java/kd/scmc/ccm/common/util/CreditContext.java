/*
 * Carries the entity key, operation key and credit action for one credit-control run, plus an
 * optional log collector, and binds that object to the calling thread. create builds a context and
 * stores it in a static ThreadLocal, and get returns whatever the calling thread stored, or null
 * if nothing was set or the binding was closed. set swaps the binding directly. Opening the
 * context with create inside try-with-resources makes close unbind it, so a reused thread does not
 * see the previous run's context.
 */
package kd.scmc.ccm.common.util;

import java.io.Serializable;

import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;

/**
 * @desc 用于信控操作执行期服务所需的上下文环境，此上下文与当前线程绑定
 */
public class CreditContext implements Serializable, AutoCloseable {

    /**
     * One context per thread; create replaces any earlier one on this thread, and close clears
     * it.
     */
    private static ThreadLocal<CreditContext> CURRENT_CONTEXT = new ThreadLocal<>();

    /**
     * Expected values for creditAction; the constructor does not check that the given action is
     * one of them.
     */
    public static final String ACTION_CHECK = "CHECK";
    public static final String ACTION_UPDATE = "UPDATE";
    public static final String ACTION_QUERYBALANCE = "QUERYBALANCE";
    private String entityKey;
    private String operateKey;
    private String creditAction;

    /**
     * Stays null until setLogInfo is called.
     */
    private CreditLogCollectInfo logInfo;

    public CreditContext(String entityKey, String operateKey, String creditAction) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.creditAction = creditAction;
    }

    public static CreditContext create(String entityKey, String operateKey, String creditAction) {
        CreditContext context = new CreditContext(entityKey, operateKey, creditAction);
        CreditContext.set(context);
        return context;
    }

    public static CreditContext get() {
        return CURRENT_CONTEXT.get();
    }

    public static void set(CreditContext context) {
        CURRENT_CONTEXT.set(context);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getCreditAction() {
        return creditAction;
    }

    /**
     * 信控日志对象
     */
    public CreditLogCollectInfo getLogInfo() {
        return logInfo;
    }

    /**
     * 信控日志对象赋值
     */
    public void setLogInfo(CreditLogCollectInfo logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * Unbinds the calling thread's context, so try-with-resources leaves no context behind.
     */
    @Override
    public void close() throws Exception {
        CURRENT_CONTEXT.remove();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CreditContext{");
        sb.append("entityKey='").append(entityKey).append('\'');
        sb.append(", operateKey='").append(operateKey).append('\'');
        sb.append(", creditAction='").append(creditAction).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
