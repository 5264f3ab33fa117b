/*
 * Runs the finance-bill split on in-memory bills and checks the resulting plan rows. Each test
 * sets the switch properties it needs and saves any terms, orders, pay dimensions or org
 * parameters. It then calls execute and compares the rows, which describe turns into "group
 * indexes rate date amount local" strings. The strings also check BigDecimal scale, so 50.0 and
 * 50.00 count as different. The hook that runs after each test clears the switches and the saved
 * records, so the outcome does not depend on test order.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FinBillPlanSplitServiceTest {

    private static final String AR = "ar_finarbill";
    private static final String AP = "ap_finapbill";
    /**
     * The core-bill fields, in the order the tests expect them among the dimensions.
     */
    private static final List<String> CORE_FIELDS = List.of("e_corebilltype", "e_corebillno", "e_corebillid", "e_conbillnumber");

    /**
     * One formatter per test instance, because SimpleDateFormat is not thread-safe.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The ids 11 and 12 differ, so entries holding these two materials fall into different groups.
     */
    private final DynamicObject materialA = newObject("material", 11L);
    private final DynamicObject materialB = newObject("material", 12L);

    @AfterEach
    void clear() {
        System.clearProperty("plansplit.allowmaterialsplitplanentry");
        System.clearProperty("plansplit.splitbycorebill");
        System.clearProperty("plansplit.loadorderplaninfo");
        // Without this, an order or parameter saved under a reused id such as 1 would reach later
        // tests.
        BusinessDataServiceHelper.STORE.clear();
    }

    @Test
    void receivableBillIsGroupedByMaterialAndSplitOverItsTerm() throws Exception {
        DynamicObject bill = bill(AR, "2026-12-01");
        DynamicObject currency = newObject("currency", 1L);
        currency.set("amtprecision", 2);
        bill.set("currency", currency);
        bill.set("basecurrency", currency);
        bill.set("exchangerate", new BigDecimal(2));
        bill.set("paycond", term(30, 0, 70, 30));
        entry(bill, "100.00", "200.00", "material", materialA);
        entry(bill, "33.33", "66.66", "material", materialB);
        entry(bill, "50.01", "100.02", "material", materialA);

        // Material A sums to 150.01. 30% of that is 45.003, kept as 45.00, and the last row takes
        // the remaining 105.01. Local amounts equal the row amount times 2, with the last row
        // taking 300.02 - 90.00 = 210.02. For material B, 9.999 becomes 10.00 and the remainder is
        // 23.33.
        assertEquals(List.of("0 [0, 2] 30 2026-12-01 45.00 90.00", "0 [0, 2] 70 2026-12-31 105.01 210.02",
                "1 [1] 30 2026-12-01 10.00 20.00", "1 [1] 70 2026-12-31 23.33 46.66"),
                describe(new FinBillPlanSplitService(bill, scheme("material")).execute()));
    }

    @Test
    void payableBillSplitsOverItsTermFromItsTermsDate() throws Exception {
        DynamicObject bill = bill(AP, "2026-12-01");
        // For a payable bill the days count from termsdate: day 0 gives 2026-11-15 and day 30
        // gives 2026-12-15.
        bill.set("termsdate", dateFormat.parse("2026-11-15"));
        bill.set("paycond", term(30, 0, 70, 30));
        entry(bill, "200.00", "200.00");

        assertEquals(List.of("0 [0] 30 2026-11-15 60.00 60.00", "0 [0] 70 2026-12-15 140.00 140.00"),
                describe(new FinBillPlanSplitService(bill, (DynamicObject) null).execute()));
    }

    @Test
    void billWithoutTermGivesOneRowPerGroupOnItsBizDate() throws Exception {
        DynamicObject bill = bill(AR, "2026-12-01");
        // A receivable bill is expected to ignore termsdate. Without a term, each group gets one
        // row at rate 100, due on bizdate.
        bill.set("termsdate", dateFormat.parse("2026-11-15"));
        entry(bill, "100.00", "100.00", "material", materialA);
        entry(bill, "20.00", "20.00", "material", materialB);

        assertEquals(List.of("0 [0] 100 2026-12-01 100.00 100.00", "1 [1] 100 2026-12-01 20.00 20.00"),
                describe(new FinBillPlanSplitService(bill, scheme("material")).execute()));
    }

    @Test
    void payableBasicDateFallsBackToBizDateThenToday() throws Exception {
        DynamicObject bill = bill(AP, "2026-12-01");
        entry(bill, "10.00", "10.00");
        assertEquals(List.of("0 [0] 100 2026-12-01 10.00 10.00"), describe(new FinBillPlanSplitService(bill, (DynamicObject) null).execute()));

        // With neither termsdate nor bizdate set, the due date is expected to be the current time.
        // It is checked to lie between two instants taken around execute.
        bill.set("bizdate", null);
        Date before = new Date();
        Date dueDate = new FinBillPlanSplitService(bill, (DynamicObject) null).execute().get(0).getDueDate();
        assertTrue(!dueDate.before(before) && !dueDate.after(new Date()));
    }

    @Test
    void receivableBillSplitsOverItsSalesOrderPlans() throws Exception {
        System.setProperty("plansplit.loadorderplaninfo", "true");
        System.setProperty("plansplit.splitbycorebill", "true");
        // Saved with id 1, which matches the bill's org id, so plan settlement is on for this org.
        planSettle("ar_parameter");
        order("sm_salorder", 501L, 40, "2027-01-10", 60, "2027-02-10");
        // This order has no plan rows, and entry 2 names id 0, for which no order exists. Both
        // entries are expected to fall back to one row at rate 100 on bizdate.
        order("sm_salorder", 502L);
        DynamicObject bill = bill(AR, "2026-12-01");
        entry(bill, "100.00", "100.00", "e_corebilltype", "sm_salorder", "e_corebillid", 501L);
        entry(bill, "80.00", "80.00", "e_corebilltype", "sm_salorder", "e_corebillid", 502L);
        entry(bill, "50.00", "50.00", "e_corebilltype", "sm_salorder", "e_corebillid", 0L);

        // The core-bill fields are among the dimensions, so each entry forms its own group. Order
        // 501 splits 100.00 into 40.00 and 60.00 on its plan dates.
        assertEquals(List.of("0 [0] 40 2027-01-10 40.00 40.00", "0 [0] 60 2027-02-10 60.00 60.00",
                "1 [1] 100 2026-12-01 80.00 80.00", "2 [2] 100 2026-12-01 50.00 50.00"),
                describe(new FinBillPlanSplitService(bill, (DynamicObject) null).execute()));
    }

    @Test
    void payableBillSplitsOverItsPurchaseOrderPlansOnly() throws Exception {
        System.setProperty("plansplit.loadorderplaninfo", "true");
        System.setProperty("plansplit.splitbycorebill", "true");
        System.setProperty("plansplit.allowmaterialsplitplanentry", "true");
        // A plan row without a date is expected to fall due on bizdate. 50% of 100.01 is 50.005,
        // which becomes 50.01, leaving 50.00.
        order("pm_purorder", 601L, 50, null, 50, "2027-01-31");
        order("pm_purorder", 603L, 10, "2027-01-31", 90, "2027-01-31");
        DynamicObject bill = bill(AP, "2026-12-01");
        entry(bill, "100.01", "100.01", "e_corebilltype", "pm_purorder", "e_corebillid", 601L);
        // Order 602 is never saved.
        entry(bill, "30.00", "30.00", "e_corebilltype", "pm_purorder", "e_corebillid", 602L);
        // This entry names a sales order on a payable bill. Although an order with id 603 is saved
        // as a purchase order, no plan rows from it are expected.
        entry(bill, "40.00", "40.00", "e_corebilltype", "sm_salorder", "e_corebillid", 603L);

        assertEquals(List.of("0 [0] 50 2026-12-01 50.01 50.01", "0 [0] 50 2027-01-31 50.00 50.00",
                "1 [1] 100 2026-12-01 30.00 30.00", "2 [2] 100 2026-12-01 40.00 40.00"),
                describe(new FinBillPlanSplitService(bill, (DynamicObject) null).execute()));
    }

    @Test
    void payDimensionReplacesSchemeDimensionsAfterCoreBillFields() throws Exception {
        System.setProperty("plansplit.splitbycorebill", "true");
        DynamicObject payDimension = newObject("fi_paydimension", 7L);
        addRow(payDimension, "entryentity", "billentity", AR, "billfield", "material", "dimfield", "dim1");
        // This row is for payable bills and is ignored for a receivable bill.
        addRow(payDimension, "entryentity", "billentity", AP, "billfield", "project", "dimfield", "dim2");
        SaveServiceHelper.save(new DynamicObject[]{payDimension});
        DynamicObject bill = bill(AR, "2026-12-01");
        bill.set("paydimension", payDimension);
        entry(bill, "10.00", "10.00", "material", materialA, "customer", "X");
        entry(bill, "20.00", "20.00", "material", materialA, "customer", "Y");

        List<PlanRowData> rows = new FinBillPlanSplitService(bill, scheme("customer")).execute();
        // The customer values differ, yet the entries merge into one group of 10.00 + 20.00 =
        // 30.00, because the pay dimension replaces the scheme's customer dimension.
        assertEquals(List.of("0 [0, 1] 100 2026-12-01 30.00 30.00"), describe(rows));
        List<String> expected = new ArrayList<>(CORE_FIELDS);
        expected.add("material");
        // The keys are the bill's own field names, such as material and not dim1, and they come
        // after the core-bill fields.
        assertEquals(expected, new ArrayList<>(rows.get(0).getDetailGroupData().getDimensionMap().keySet()));
    }

    @Test
    void coreBillFieldsFollowPlanSettlementAndSwitches() throws Exception {
        DynamicObject bill = bill(AR, "2026-12-01");
        entry(bill, "10.00", "10.00", "material", materialA);
        List<String> withCoreFields = new ArrayList<>(List.of("material"));
        withCoreFields.addAll(CORE_FIELDS);

        System.setProperty("plansplit.splitbycorebill", "true");
        // The four cases expect the core-bill fields only when splitbycorebill is on together with
        // plan settlement or allowmaterialsplitplanentry.
        assertEquals(List.of("material"), dimensionsOf(bill));
        System.setProperty("plansplit.allowmaterialsplitplanentry", "true");
        assertEquals(withCoreFields, dimensionsOf(bill));

        planSettle("ar_parameter");
        System.clearProperty("plansplit.splitbycorebill");
        assertEquals(List.of("material"), dimensionsOf(bill));
        System.clearProperty("plansplit.allowmaterialsplitplanentry");
        System.setProperty("plansplit.splitbycorebill", "true");
        assertEquals(withCoreFields, dimensionsOf(bill));
    }

    @Test
    void givenEntriesAreGroupedByTheirPositionsInTheList() throws Exception {
        DynamicObject bill = bill(AR, "2026-12-01");
        entry(bill, "10.00", "10.00", "material", materialA);
        entry(bill, "20.00", "20.00", "material", materialB);
        entry(bill, "30.00", "30.00", "material", materialA);
        // The sublist holds the bill's entries 1 and 2, which are expected back as indexes 0 and
        // 1.
        List<DynamicObject> entries = bill.getDynamicObjectCollection("detailentry").subList(1, 3);

        assertEquals(List.of("0 [0] 100 2026-12-01 20.00 20.00", "1 [1] 100 2026-12-01 30.00 30.00"),
                describe(new FinBillPlanSplitService(bill, entries, scheme("material")).execute()));
    }

    @Test
    void callerDimensionListIsUsedAndChangedInPlace() throws Exception {
        System.setProperty("plansplit.splitbycorebill", "true");
        planSettle("ap_parameter");
        DynamicObject bill = bill(AP, "2026-12-01");
        entry(bill, "10.00", "10.00", "material", materialA);
        entry(bill, "20.00", "20.00", "material", materialB);
        // The list must be mutable because it is expected to grow to five dimensions. A List.of
        // list would reject that growth.
        List<String> dimensions = new ArrayList<>(List.of("material"));

        assertEquals(List.of("0 [0] 100 2026-12-01 10.00 10.00", "1 [1] 100 2026-12-01 20.00 20.00"),
                describe(new FinBillPlanSplitService(bill, dimensions).execute()));
        assertEquals(5, dimensions.size());
        assertEquals(CORE_FIELDS, dimensions.subList(1, 5));
    }

    @Test
    void lastRowTakesTheRemainderAndLocalAmountsFollowTheQuotation() throws Exception {
        DynamicObject bill = bill(AR, "2026-12-01");
        bill.set("paycond", term(50, 0, 50, 0));
        bill.set("quotation", "1");
        bill.set("exchangerate", new BigDecimal(2));
        entry(bill, "100.01", "50.01");
        // The bill has no currency, so two places apply. 50% of 100.01 is 50.005, which becomes
        // 50.01. Under quotation "1" the local amount is the amount divided by 2: 25.005 becomes
        // 25.01, and the last row takes 50.01 - 25.01 = 25.00.
        assertEquals(List.of("0 [0] 50 2026-12-01 50.01 25.01", "0 [0] 50 2026-12-01 50.00 25.00"),
                describe(new FinBillPlanSplitService(bill, (DynamicObject) null).execute()));

        bill.set("exchangerate", BigDecimal.ZERO);
        // At a zero exchange rate the first local amount equals the row amount, 50.01. The last
        // row takes the remaining 50.01 - 50.01 = 0.00.
        assertEquals(List.of("0 [0] 50 2026-12-01 50.01 50.01", "0 [0] 50 2026-12-01 50.00 0.00"),
                describe(new FinBillPlanSplitService(bill, (DynamicObject) null).execute()));

        DynamicObject currency = newObject("currency", 1L);
        currency.set("amtprecision", 1);
        bill.set("currency", currency);
        bill.set("quotation", "0");
        bill.set("exchangerate", new BigDecimal(2));
        bill.getDynamicObjectCollection("detailentry").get(0).set("e_pricetaxtotalbase", new BigDecimal("200.02"));
        // With one place, 50.005 becomes 50.0 and the remainder is 50.01. Under quotation "0" the
        // local amount is 50.0 times 2 = 100.00, and the last row takes the remaining 200.02 -
        // 100.00 = 100.02.
        assertEquals(List.of("0 [0] 50 2026-12-01 50.0 100.00", "0 [0] 50 2026-12-01 50.01 100.02"),
                describe(new FinBillPlanSplitService(bill, (DynamicObject) null).execute()));
    }

    @Test
    void entriesGroupByReferenceIdAndOtherValuesInOrderOfFirstAppearance() throws Exception {
        DynamicObject bill = bill(AR, "2026-12-01");
        entry(bill, "10.00", "10.00", "material", materialB, "lot", "L1");
        entry(bill, "20.00", "20.00", "material", materialA, "lot", "L1");
        // A different object with id 12 is expected to join entry 0's group, so grouping compares
        // ids, not object identity.
        entry(bill, "30.00", "30.00", "material", newObject("material", 12L), "lot", "L1");
        entry(bill, "40.00", "40.00", "material", materialB, "lot", "L2");

        // Groups are numbered in the order each combination first appears. Group 0 holds 10.00 +
        // 30.00 = 40.00, and entry 3 splits off because its lot differs.
        assertEquals(List.of("0 [0, 2] 100 2026-12-01 40.00 40.00", "1 [1] 100 2026-12-01 20.00 20.00",
                "2 [3] 100 2026-12-01 40.00 40.00"),
                describe(new FinBillPlanSplitService(bill, scheme("material", "lot")).execute()));
    }

    /**
     * Only the first row's group is read, which is enough because every bill passed here has one
     * entry.
     */
    private List<String> dimensionsOf(DynamicObject bill) {
        List<PlanRowData> rows = new FinBillPlanSplitService(bill, scheme("material")).execute();
        return new ArrayList<>(rows.get(0).getDetailGroupData().getDimensionMap().keySet());
    }

    /**
     * BigDecimal keeps its scale when printed and a List prints as "[0, 2]", so the lines match
     * the expected strings exactly.
     */
    private List<String> describe(List<PlanRowData> rows) {
        List<String> lines = new ArrayList<>(rows.size());
        for (PlanRowData row : rows) {
            DetailGroupData group = row.getDetailGroupData();
            lines.add(group.getSplitDimensionId() + " " + group.getDetailEntryIndexs() + " " + row.getRate() + " "
                    + dateFormat.format(row.getDueDate()) + " " + group.getPriceTaxTotal() + " " + group.getPriceTaxTotalLocal());
        }
        return lines;
    }

    private DynamicObject bill(String entityName, String bizdate) throws ParseException {
        // The org's id of 1 is what lets a parameter saved by planSettle apply to this bill.
        DynamicObject bill = newObject(entityName, 100L);
        bill.set("org", newObject("org", 1L));
        bill.set("bizdate", dateFormat.parse(bizdate));
        return bill;
    }

    private void entry(DynamicObject bill, String amount, String localAmount, Object... fieldValues) {
        DynamicObject entry = addRow(bill, "detailentry", fieldValues);
        // The amounts are set after the extra pairs, so a pair can never override them.
        entry.set("e_pricetaxtotal", new BigDecimal(amount));
        entry.set("e_pricetaxtotalbase", new BigDecimal(localAmount));
    }

    /** Saves a payment term with one row a rate and days pair. */
    private DynamicObject term(int... rateDays) {
        // Every call saves its term under id 1, replacing any earlier term saved under that id.
        DynamicObject term = newObject("paycondition", 1L);
        for (int i = 0; i < rateDays.length; i += 2) {
            addRow(term, "entry", "rate", new BigDecimal(rateDays[i]), "days", rateDays[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{term});
        return term;
    }

    /** Saves an order with one plan row a rate and date pair. */
    private void order(String entityName, long id, Object... rateDates) throws ParseException {
        DynamicObject order = newObject(entityName, id);
        for (int i = 0; i < rateDates.length; i += 2) {
            // A null date is kept as null to test the fallback to bizdate. Each rate must be an
            // Integer, or the cast fails.
            Date planDate = rateDates[i + 1] == null ? null : dateFormat.parse((String) rateDates[i + 1]);
            addRow(order, "planentry", "planrate", new BigDecimal((Integer) rateDates[i]), "plandate", planDate);
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    private void planSettle(String parameterEntityName) {
        DynamicObject parameter = newObject(parameterEntityName, 1L);
        parameter.set("isplansettle", true);
        SaveServiceHelper.save(new DynamicObject[]{parameter});
    }

    private DynamicObject scheme(String... dimensions) {
        DynamicObject scheme = newObject("plansplitscheme", 1L);
        for (String dimension : dimensions) {
            addRow(scheme, "entryentity", "dimension", dimension);
        }
        return scheme;
    }

    private static DynamicObject newObject(String entityName, long id) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entityName));
        object.set("id", id);
        return object;
    }

    /**
     * Unlike the example's version, this returns the row so that entry can set amounts on it.
     */
    private static DynamicObject addRow(DynamicObject parent, String entryName, Object... fieldValues) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entryName));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        parent.getDynamicObjectCollection(entryName).add(row);
        return row;
    }
}
