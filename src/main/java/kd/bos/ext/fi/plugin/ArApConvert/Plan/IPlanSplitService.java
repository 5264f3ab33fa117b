package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;

/**
 * 计划拆分服务
 */
public interface IPlanSplitService {

    /**
     * Splits the bill's detail entries into plan rows.
     */
    List<PlanRowData> execute();
}
