/*
 * Builds a receivable bill in memory, splits it by material over a two-row payment term, and
 * prints one line per plan row. The term gives 30% due on the business date and 70% due 30 days
 * later. Entries 0 and 2 share material A and form one group, and entry 1 forms another. execute
 * returns each group's rows in term order, each row carrying its group's data.
 */
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.DetailGroupData;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinBillPlanSplitService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRowData;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host's part: saves a payment term, builds a receivable bill and a split scheme, and
 * prints the plan rows that the split gives.
 */
public class PlanSplitExample {

    public static void main(String[] args) throws Exception {
        // Parses the business date and formats each due date, so the printed dates are at day
        // precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        //付款条件：30% 当天，70% 30天后
        DynamicObject paycond = newObject("paycondition", 1L);
        // Days are counted from the bill's business date, so this row falls due on 2026-12-01
        // itself.
        addRow(paycond, "entry", "rate", new BigDecimal(30), "days", 0);
        // The rates add up to 100, and the test with this same setup expects the last row to take
        // whatever the earlier rows leave after rounding.
        addRow(paycond, "entry", "rate", new BigDecimal(70), "days", 30);
        SaveServiceHelper.save(new DynamicObject[]{paycond});

        DynamicObject currency = newObject("currency", 1L);
        // Two places are kept for amounts. For material A, 30% of 150.01 is 45.003, which is
        // printed as 45.00.
        currency.set("amtprecision", 2);
        DynamicObject bill = newObject("ar_finarbill", 100L);
        bill.set("org", newObject("org", 1L));
        bill.set("currency", currency);
        bill.set("basecurrency", currency);
        // With quotation "0" and an exchange rate of 2, the receivable test expects each local
        // amount to equal the row amount times 2, such as 90.00 for 45.00.
        bill.set("quotation", "0");
        bill.set("exchangerate", new BigDecimal(2));
        bill.set("bizdate", dateFormat.parse("2026-12-01"));
        bill.set("paycond", paycond);
        DynamicObject materialA = newObject("material", 11L);
        DynamicObject materialB = newObject("material", 12L);
        // Each argument after the entry name is a field name followed by its value. This row and
        // the third one share materialA, so they sum to 150.01 and 300.02.
        addRow(bill, "detailentry", "material", materialA, "e_pricetaxtotal", new BigDecimal("100.00"), "e_pricetaxtotalbase", new BigDecimal("200.00"));
        addRow(bill, "detailentry", "material", materialB, "e_pricetaxtotal", new BigDecimal("33.33"), "e_pricetaxtotalbase", new BigDecimal("66.66"));
        addRow(bill, "detailentry", "material", materialA, "e_pricetaxtotal", new BigDecimal("50.01"), "e_pricetaxtotalbase", new BigDecimal("100.02"));

        //拆分方案：按物料
        DynamicObject scheme = newObject("plansplitscheme", 1L);
        addRow(scheme, "entryentity", "dimension", "material");

        // The header matches the printf columns below: group number, entry indexes in the group,
        // rate, due date, amount and local amount.
        System.out.println("splitid  entries  rate  duedate     amount  localamount");
        for (PlanRowData row : new FinBillPlanSplitService(bill, scheme).execute()) {
            DetailGroupData group = row.getDetailGroupData();
            // The amounts come from the group held by the row. For a split row they are that row's
            // share, not the whole group's total.
            System.out.printf("%-8d %-8s %-5s %s  %-7s %s%n", group.getSplitDimensionId(), group.getDetailEntryIndexs(),
                    row.getRate(), dateFormat.format(row.getDueDate()), group.getPriceTaxTotal(), group.getPriceTaxTotalLocal());
        }
    }

    /**
     * The type is named after the entity and the id is stored as a plain "id" field, so dotted
     * reads such as "paydimension.id" find it.
     */
    private static DynamicObject newObject(String entityName, long id) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(entityName));
        object.set("id", id);
        return object;
    }

    /**
     * Adds a row to the named entry, from field names and values given in turn.
     */
    private static void addRow(DynamicObject parent, String entryName, Object... fieldValues) {
        // Every row gets its own type, named after the entry.
        DynamicObject row = new DynamicObject(new DynamicObjectType(entryName));
        for (int i = 0; i < fieldValues.length; i += 2) {
            // The values must come in name and value pairs. An odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // The first read of an entry name creates an empty collection and keeps it on the parent,
        // so rows added later go into the same collection.
        parent.getDynamicObjectCollection(entryName).add(row);
    }
}
