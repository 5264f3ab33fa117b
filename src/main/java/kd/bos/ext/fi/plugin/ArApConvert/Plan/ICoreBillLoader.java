package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 核心单据条款加载器
 */
public interface ICoreBillLoader {

    /**
     * The plan terms of each core bill, by id; a core bill without terms is left out.
     */
    Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds);
}
