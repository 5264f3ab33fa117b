/*
 * Configures the generic plan split for receivable and payable finance bills by supplying their
 * detail-entry, amount, payment-term and core-bill field names. Each constructor passes its inputs
 * to the parent unchanged and then calls initFieldNames. Because of that order, the names are set
 * only after the parent constructor has returned. A receivable bill takes sales orders as its core
 * bills, and every other entity name takes purchase orders.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应收应付单计划拆分服务: the field names of a receivable (ar_finarbill) or payable (ap_finapbill)
 * bill.
 */
public class FinBillPlanSplitService extends PlanSplitService {

    /**
     * The scheme may be null. The tests then expect all entries to form a single group.
     */
    public FinBillPlanSplitService(DynamicObject finBill, DynamicObject scheme) {
        super(finBill, scheme);
        initFieldNames();
    }

    /**
     * Groups only the given entries. Their indexes are positions in this list, not in the bill.
     */
    public FinBillPlanSplitService(DynamicObject finBill, List<DynamicObject> detailEntries, DynamicObject scheme) {
        super(finBill, detailEntries, scheme);
        initFieldNames();
    }

    /**
     * The tests expect the caller's list to be used directly, with core-bill fields appended to
     * it.
     */
    public FinBillPlanSplitService(DynamicObject finBill, List<String> dimensions) {
        super(finBill, dimensions);
        initFieldNames();
    }

    private void initFieldNames() {
        detailEntryName = "detailentry";
        detailPriceTaxTotalName = "e_pricetaxtotal";
        detailPriceTaxTotalLocalName = "e_pricetaxtotalbase";
        priceTaxTotalName = "pricetaxtotal";
        priceTaxTotalLocalName = "pricetaxtotalbase";
        paycondName = "paycond";
        detailCoreBillTypeName = "e_corebilltype";
        // These four fields identify the core bill of each detail entry.
        detailCoreBillNo = "e_corebillno";
        detailCoreBillId = "e_corebillid";
        detailConBillNumber = "e_conbillnumber";
        //应收单取销售订单，应付单取采购订单
        detailCoreBillTypeValue = "ar_finarbill".equals(entityName) ? "sm_salorder" : "pm_purorder";
    }
}
