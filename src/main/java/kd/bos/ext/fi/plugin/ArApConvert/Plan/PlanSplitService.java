/*
 * Turns the detail entries of a receivable or payable bill into plan rows. execute first settles
 * the list of grouping fields. groupDetailEntryByDimension then merges entries that share the same
 * values for every field and sums their tax-inclusive amounts. splitGroupDataByCondition spreads
 * each group over payment terms, taken either from the bill's own term or from terms loaded from
 * core orders. The entry, amount and core-bill field names live in protected fields that this
 * class never assigns, so a subclass must fill them before execute runs, and execute changes the
 * dimensions list in place.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.plugin.ArApConvert.helper.PayDimensionHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划拆分服务父类
 */
public abstract class PlanSplitService implements IPlanSplitService {

    private static final Log logger = LogFactory.getLog(PlanSplitService.class);

    /**
     * Every group key starts with this text, so a bill with no dimensions puts all its entries
     * under the single key made of the prefix alone.
     */
    private static final String DIMENSION_KEY_PREFIX = "dimensionkeyPreix";

    /** 应收应付单据对象 */
    protected DynamicObject finBill;
    /**
     * Field names read from each detail entry to build the group key; the order of the list sets
     * the order of the values inside the key.
     */
    protected List<String> dimensions;

    /** 应收应付单据对象名 */
    protected String entityName;
    /**
     * Field names on the detail entries and the bill header, used for grouping, amounts, the
     * payment term and the core bill; none of them is assigned in this class.
     */
    protected String detailEntryName;
    protected String detailPriceTaxTotalName;
    protected String detailPriceTaxTotalLocalName;
    protected String priceTaxTotalName;
    protected String priceTaxTotalLocalName;
    protected String paycondName;
    protected String detailCoreBillTypeName;
    /**
     * Core bill type that an entry must carry for its core bill id to be collected in
     * loadCoreBillConditionInfos; it is also compared with sm_salorder to choose the loader.
     */
    protected String detailCoreBillTypeValue;
    protected String detailCoreBillNo;
    protected String detailCoreBillId;
    protected String detailConBillNumber;

    /**
     * When not null, this list is grouped instead of the bill's own detail collection, and the
     * entry indexes stored in each group count positions in this list.
     */
    protected List<DynamicObject> needGroupDetailEntries;

    /**
     * With a null scheme the dimensions start empty, so grouping uses only the fields that execute
     * adds.
     */
    public PlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        if (scheme != null) {
            this.dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        } else {
            dimensions = new ArrayList<>(8);
        }
    }


    /**
     * Same as the two-argument constructor, except that grouping later runs over the given entries
     * only.
     */
    public PlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        if (scheme != null) {
            this.dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        } else {
            dimensions = new ArrayList<>(8);
        }
        this.needGroupDetailEntries = detailEntries;
    }

    /**
     * The given list is stored by reference, so the fields that execute adds to it or clears from
     * it are also seen by the caller.
     */
    public PlanSplitService(DynamicObject finBill, List<String> dimensions) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        this.dimensions = dimensions;
    }

    /**
     * Chooses the grouping fields in one of three cases. With a pay dimension, the list is cleared
     * and rebuilt from the core bill fields (when splitting by core bill) plus the mapped pay
     * dimension fields. Without plan settlement, the core bill fields are added only when material
     * split into plan entries is also allowed. With plan settlement, they are added whenever
     * splitting by core bill. In the last two cases the scheme dimensions are kept and the new
     * fields are appended after them.
     */
    @Override
    public List<PlanRowData> execute() {

        //是否开启计划结算
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"),
                "ar_finarbill".equals(entityName));

        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();

        boolean hasPayDimension = PayDimensionHelper.hasPayDimension(finBill);
        if (hasPayDimension) {//启用支付维度，用支付维度分组
            //清除原维度
            dimensions.clear();
            //按核心单据拆分时加入源单类型、源单单号、源单id、合同编号
            if (PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensions.add(detailCoreBillTypeName);
                dimensions.add(detailCoreBillNo);
                dimensions.add(detailCoreBillId);
                dimensions.add(detailConBillNumber);
            }
            Long payDimensionId = PayDimensionHelper.getPayDimensionId(finBill);
            PayDimensionHelper.DimFieldMappingResult dimFieldMapping = PayDimensionHelper.getDimFieldMapping(entityName, payDimensionId);
            LinkedHashMap<String, String> payDimMappings = PayDimensionHelper.buildDimensionMappings(dimFieldMapping);
            // Only the keys of the mapping become dimensions and are later read from each entry;
            // the mapped values are not used here.
            dimensions.addAll(payDimMappings.keySet());
        } else if (!isPlanSettle) { //不开启计划结算，是否物料拆分放入到入账单计划行中
            if (allowMaterialSplitPlanEntry && PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensions.add(detailCoreBillTypeName);
                dimensions.add(detailCoreBillNo);
                dimensions.add(detailCoreBillId);
                dimensions.add(detailConBillNumber);
            }
        } else if (PlanSplitServiceHelper.isSplitByCoreBill()) { //开启计划结算，核心拆分维度
            dimensions.add(detailCoreBillTypeName);
            dimensions.add(detailCoreBillNo);
            dimensions.add(detailCoreBillId);
            dimensions.add(detailConBillNumber);
        }

        // Grouping must come after the dimension choice above, because each group key is built
        // from the list as it now stands.
        Map<String, DetailGroupData> detailGroupDataMap = groupDetailEntryByDimension();
        return splitGroupDataByCondition(detailGroupDataMap);
    }

    /**
     * 把单据分录按照维度分组，并汇总每组的含税总金额
     */
    private Map<String, DetailGroupData> groupDetailEntryByDimension() {
        logger.info("PlanSplitService.groupDetailEntryByDimension start ");
        Map<String, DetailGroupData> detailGroupDataMap = new LinkedHashMap<>(8);
        List<DynamicObject> detailEntries = (needGroupDetailEntries == null) ? finBill.getDynamicObjectCollection(this.detailEntryName) : needGroupDetailEntries;

        // Reused for every entry: it is filled with that entry's values, used for the key and the
        // new group, then cleared at the end of the pass.
        List<DimensionValue> dimensionValues = new ArrayList<>(dimensions.size());
        // Sequential id given to each new group in order of first appearance, e.g. 0 for the first
        // distinct key and 1 for the next; it does not rise when an entry joins an existing group.
        int splitDimensionIndex = 0;
        // Position of the current entry in the iterated list, recorded in the group that the entry
        // joins.
        int detailEntryCount = 0;
        for (DynamicObject detailEntry : detailEntries) {
            //判定维度相同的条件，初始创建一个
            //加载维度下的具体值
            for (String dimensionKey : dimensions) {
                Object value = detailEntry.get(dimensionKey);
                dimensionValues.add(new DimensionValue(dimensionKey, value));
            }
            //构造key
            StringBuilder keySb = new StringBuilder(DIMENSION_KEY_PREFIX);
            // Reference values add their id and other values add their string form, with nothing
            // between the parts, so a null value adds the text null.
            for (DimensionValue dimensionValue : dimensionValues) {
                Object value = dimensionValue.getDimensionValue();
                if (value instanceof DynamicObject) {
                    keySb.append(((DynamicObject) value).getLong("id"));
                } else {
                    keySb.append(value);
                }
            }
            String key = keySb.toString();
            DetailGroupData detailGroupData = detailGroupDataMap.get(key);
            // The first entry for a key sets the group totals and later entries add theirs, e.g.
            // entries of 100 and 50 under one key give a total of 150.
            if (detailGroupData == null) { //初始一条数据
                detailGroupData = new DetailGroupData();
                detailGroupData.setSplitDimensionId(splitDimensionIndex);

                //收集每组详细行的索引
                List<Integer> detailEntryIndexs = new ArrayList<>(1);
                detailEntryIndexs.add(detailEntryCount);
                detailGroupData.setDetailEntryIndexs(detailEntryIndexs);

                //设置维度信息
                detailGroupData.setDimensionMap(dimensionValues);

                //设置含税总金额
                detailGroupData.setPriceTaxTotal(detailEntry.getBigDecimal(detailPriceTaxTotalName));

                //设置含税总金额（本位币）
                detailGroupData.setPriceTaxTotalLocal(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName));

                detailGroupDataMap.put(key, detailGroupData);
                splitDimensionIndex++;
            } else {
                //收集每组详细行的索引
                detailGroupData.getDetailEntryIndexs().add(detailEntryCount);
                detailGroupData.setPriceTaxTotal(detailGroupData.getPriceTaxTotal().add(detailEntry.getBigDecimal(detailPriceTaxTotalName)));
                detailGroupData.setPriceTaxTotalLocal(detailGroupData.getPriceTaxTotalLocal().add(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName)));

            }

            // Clearing here is required; otherwise the next entry's values would be appended after
            // this one's, and its key would never match an earlier group.
            dimensionValues.clear();
            detailEntryCount++;
        }
        logger.info("PlanSplitService.groupDetailEntryByDimension end");
        return detailGroupDataMap;
    }

    /**
     * Produces the plan rows. When the bill has no payment term, each group gives one row due on
     * the basic date, unless core order terms are enabled and found. When it has a term, every
     * group is split over all the lines of that term.
     */
    private List<PlanRowData> splitGroupDataByCondition(Map<String, DetailGroupData> detailGroupDataMap) {
        logger.info("PlanSplitService.splitGroupDataByCondition start ");
        DynamicObject condition = finBill.getDynamicObject(paycondName);
        List<PlanRowData> result = new ArrayList<>(detailGroupDataMap.size());
        if (condition == null) {
            Date basicDate = getBasicDate();
            logger.info("PlanSplitService.splitGroupDataByCondition condition is null ");
            if (PlanSplitServiceHelper.isLoadOrderPlanInfo()) {
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is true ");
                // Null when no entry carries a core bill of the configured type with a non-zero
                // id.
                Map<Long, List<ConditionInfo>> coreBillToConditionInfos = loadCoreBillConditionInfos();
                if (coreBillToConditionInfos == null || coreBillToConditionInfos.size() == 0) {
                    logger.info("PlanSplitService.splitGroupDataByCondition coreBillToConditionInfos is null or size=0 ");
                    for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                        PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                        result.add(planRowData);
                    }
                } else {
                    logger.info("PlanSplitService.splitGroupDataByCondition by coreBillToConditionInfos execute split");
                    int precision = getPrecision(finBill);
                    int basePrecision = getBasePrecision(finBill);
                    String quotation = getQuotation();
                    BigDecimal exchange = getExchange();
                    // A zero exchange rate is treated as 1, so getLocalAmt never divides by zero;
                    // a null rate is passed on unchanged.
                    if (exchange != null && BigDecimal.ZERO.compareTo(exchange) == 0) {
                        exchange = BigDecimal.ONE;
                    }

                    BigDecimal hundred = new BigDecimal(100);
                    for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                        //获取当前分组数据的核心单据id
                        DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                        Object coreBillId = detailGroupData.getDimensionMap().get(detailCoreBillId);
                        // A group with no core bill id, or an id of 0, keeps one unsplit row on
                        // the basic date.
                        if (coreBillId == null || (Long) coreBillId == 0) {
                            PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                            result.add(planRowData);
                            continue;
                        }
                        //根据核心单据id找到对应的条款信息
                        List<ConditionInfo> conditionInfos = coreBillToConditionInfos.get(coreBillId);
                        // A group whose core bill has no terms in the loaded map also keeps a
                        // single unsplit row, while an empty list yields no row at all for that
                        // group.
                        if(conditionInfos == null) {
                            PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                            result.add(planRowData);
                            continue;
                        }
                        BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                        BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                        // count tells the last term line apart from the others; remainAmount and
                        // remainAmountLocal sum what the earlier lines have already taken.
                        int count = 0;
                        BigDecimal remainAmount = BigDecimal.ZERO;
                        BigDecimal remainAmountLocal = BigDecimal.ZERO;
                        for (ConditionInfo conditionInfo : conditionInfos) {
                            count++;
                            BigDecimal rate = conditionInfo.getRate();
                            DetailGroupData groupData = new DetailGroupData();
                            // Each split row shares the group's dimensions, entry indexes and
                            // split id, so all rows of one group point at the same detail entries.
                            groupData.setDimensionMap(detailGroupData.getDimensionMap());
                            groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                            groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                            // The last line takes the remainder, so the rows always add up to the
                            // group totals despite rounding: a total of 100.01 at rates 50 and 50
                            // gives 50.01 (50.005 rounded half up) and then 100.01 - 50.01 =
                            // 50.00.
                            if (count == conditionInfos.size()) {
                                //最后一行 拆分金额=总金额-前面已拆分的金额
                                groupData.setPriceTaxTotal(priceTaxTotal.subtract(remainAmount));
                                groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(remainAmountLocal));
                            } else {
                                //先算含税总额（原币）
                                BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);

                                // The local amount is derived from the rounded original share, not
                                // from the group's local total; only the last line uses that
                                // total, so the local remainder absorbs the conversion rounding.
                                BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal,quotation,exchange,basePrecision);

                                remainAmount = remainAmount.add(dimensionPriceTaxTotal);
                                remainAmountLocal = remainAmountLocal.add(dimensionPriceTaxTotalLocal);

                                groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                                groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                            }
                            Date dueDate = conditionInfo.getDueDate();
                            // A term line with no due date falls back to the basic date, but only
                            // in this branch.
                            if (dueDate == null) {
                                dueDate = basicDate;
                            }
                            PlanRowData planRowData = new PlanRowData(groupData, rate, dueDate);
                            result.add(planRowData);
                        }
                    }
                }
            } else { //不加载核心单据条款
                logger.info("PlanSplitService.splitGroupDataByCondition isLoadOrderPlanInfo is false ");
                for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                    PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(), basicDate);
                    result.add(planRowData);
                }
            }
        } else {
            logger.info("PlanSplitService.splitGroupDataByCondition condition is not null ");
            // The term is read again from cache by its id and type name before its lines are
            // expanded against the basic date.
            condition = BusinessDataServiceHelper.loadSingleFromCache(condition.getLong("id"), condition.getDynamicObjectType().getName());
            int precision = getPrecision(finBill);
            int basePrecision = getBasePrecision(finBill);
            String quotation = getQuotation();
            BigDecimal exchange = getExchange();
            if (exchange != null && BigDecimal.ZERO.compareTo(exchange) == 0) {
                exchange = BigDecimal.ONE;
            }

            Date basicDate = getBasicDate();
            // If this list is empty, no rows are produced for any group.
            List<ConditionInfo> conditionInfos = ConditionServiceHelper.loadConditionInfo(condition, basicDate);

            BigDecimal hundred = new BigDecimal(100);
            //对所有维度的分组数据，都按照条款拆分为对应条数
            for (Map.Entry<String, DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                int count = 0;
                BigDecimal remainAmount = BigDecimal.ZERO;
                BigDecimal remainAmountLocal = BigDecimal.ZERO;
                // Rate is a percentage: with rates 30 and 70 on 200.00 at precision 2, the first
                // row is 200.00 * 30 / 100 = 60.00 and the last is 200.00 - 60.00 = 140.00.
                for (ConditionInfo conditionInfo : conditionInfos) {
                    count++;
                    BigDecimal rate = conditionInfo.getRate();
                    DetailGroupData groupData = new DetailGroupData();
                    groupData.setDimensionMap(detailGroupData.getDimensionMap());
                    groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                    groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                    if (count == conditionInfos.size()) {
                        //最后一行 拆分金额=总金额-前面已拆分的金额
                        groupData.setPriceTaxTotal(priceTaxTotal.subtract(remainAmount));
                        groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(remainAmountLocal));
                    } else {
                        //先算含税总额（原币）
                        BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);

                        BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal,quotation,exchange,basePrecision);

                        remainAmount = remainAmount.add(dimensionPriceTaxTotal);
                        remainAmountLocal = remainAmountLocal.add(dimensionPriceTaxTotalLocal);

                        groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                        groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                    }
                    Date dueDate = conditionInfo.getDueDate();
                    // Here the due date is used exactly as the term gives it, even when it is
                    // null.
                    PlanRowData planRowData = new PlanRowData(groupData, rate, dueDate);
                    result.add(planRowData);
                }
            }
        }

        logger.info("PlanSplitService.splitGroupDataByCondition end");
        return result;
    }

    /**
     * Payable bills try their terms date first; every bill then falls back to the helper's basic
     * date and finally to the current time, so the result is never null.
     */
    private Date getBasicDate() {
        //获取条件参数的条件基准日
        Date basicDate = null;
        if ("ap_finapbill".equals(entityName)) {
            basicDate = finBill.getDate("termsdate");
        }

        if (basicDate == null) {
            basicDate = ConditionServiceHelper.getBasicDate(finBill);
        }
        if (basicDate == null) {
            logger.info("basicDate is null, set Current Date");
            basicDate = new Date();
        }
        return basicDate;
    }

    /**
     * Only entries whose core bill type equals detailCoreBillTypeValue and whose id is non-zero
     * contribute, and the set drops repeats so each core bill is loaded once.
     */
    private Map<Long, List<ConditionInfo>> loadCoreBillConditionInfos() {
        logger.info("PlanSplitService.loadCoreBillConditionInfos start");
        List<DynamicObject> detailEntries = (needGroupDetailEntries == null) ? finBill.getDynamicObjectCollection(this.detailEntryName) : needGroupDetailEntries;
        Set<Long> coreBillIds = new HashSet<>(8);
        for (DynamicObject detailEntry : detailEntries) {
            String coreBillType = detailEntry.getString(detailCoreBillTypeName);
            if (detailCoreBillTypeValue.equals(coreBillType)) {
                long coreBillId = detailEntry.getLong(detailCoreBillId);
                if (coreBillId != 0) {
                    coreBillIds.add(coreBillId);
                }
            }
        }

        // Returns null rather than an empty map; the caller treats both the same way.
        if (coreBillIds.size() == 0) {
            return null;
        }

        ICoreBillLoader loader;
        // The value sm_salorder selects SmSalOrderLoader, and every other value selects
        // PmPurOrderLoader.
        if ("sm_salorder".equals(detailCoreBillTypeValue)) {
            loader = new SmSalOrderLoader();
        } else {
            loader = new PmPurOrderLoader();
        }
        Map<Long, List<ConditionInfo>> result = loader.load(coreBillIds);
        logger.info("PlanSplitService.loadCoreBillConditionInfos end");
        return result;
    }

    /**
     * Amount precision of the bill currency, or 2 when the bill has no currency; it rounds each
     * original-currency share.
     */
    private int getPrecision(DynamicObject finBill) {
        //精度
        int precision = 2;
        DynamicObject currency = finBill.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * Same rule applied to the base currency; it rounds the local amounts.
     */
    private int getBasePrecision(DynamicObject finBill) {
        //本位币精度
        int basePrecision = 2;
        DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(basecurrency)) {
            basePrecision = basecurrency.getInt("amtprecision");
        }
        return basePrecision;
    }

    private String getQuotation() {
        return finBill.getString("quotation");
    }

    private BigDecimal getExchange() {
        return finBill.getBigDecimal("exchangerate");
    }

    /**
     * Quotation 1 divides by the rate and any other value multiplies, both rounded half up to the
     * given precision: 50.01 at rate 2 gives 25.01 (25.005 rounded) when divided and 100.02 when
     * multiplied.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

}
