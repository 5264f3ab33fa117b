package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One plan row: the group data that it covers, its rate in percent and its due date.
 */
public class PlanRowData {

    private final DetailGroupData detailGroupData;
    private final BigDecimal rate;
    private final Date dueDate;

    /**
     * A row that takes the whole group, at rate 100.
     */
    public PlanRowData(DetailGroupData detailGroupData, Date dueDate) {
        this(detailGroupData, new BigDecimal(100), dueDate);
    }

    public PlanRowData(DetailGroupData detailGroupData, BigDecimal rate, Date dueDate) {
        this.detailGroupData = detailGroupData;
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public DetailGroupData getDetailGroupData() {
        return detailGroupData;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
