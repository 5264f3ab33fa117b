package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 条款信息：one line of a payment term, its rate in percent and its due date (may be null).
 */
public class ConditionInfo {

    private final BigDecimal rate;
    private final Date dueDate;

    public ConditionInfo(BigDecimal rate, Date dueDate) {
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
