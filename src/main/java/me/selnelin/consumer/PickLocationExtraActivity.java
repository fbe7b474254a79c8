/*
 * Lets the user add extras and a tip to a service and keeps a running extra price for it. onCreate
 * reads the price summary and a JSON list of options from the intent, turns each option into an
 * ExtraItemVo, and shows them in a RecyclerView with an extras section and a tips section. The
 * adapter reports changes through onItemValueChange and onTipChange. Those update the chosen-items
 * map or the tip, then call setLblPrice, which rebuilds the chosen list in JSON order and stores
 * the total in pickSummaryVo. onConfirm forwards the summary, the chosen list and the tip to
 * SettlePaymentActivity.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.selnelin.consumer.adapter.PickLocationExtraAdaptor;
import me.selnelin.consumer.helper.FormatHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.vo.CardItemVo;
import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for handle user to pick extras for his service.
 * Required input: pickSummaryVo, String Json Extra items list
 * Passes on to SettlePaymentActivity: pickSummaryVo (recalculated extras price), the extra items chosen by user and the tips
 */
public class PickLocationExtraActivity extends lyBaseActionBarActivity implements PickLocationExtraAdaptor.OnExtraItemClickListener {

    //Service cost summary
    private PickSummaryVo pickSummaryVo;

    /**
     * Created in onCreate before the first setLblPrice call, which formats the extra price with
     * it.
     */
    private FormatHelper fmt;

    // Text view holds extra cost
    private TextView lblPriceExtra;

    // Extra items chosen by user, in default order
    private List<ExtraItemVo> extraItemVoList;

    // Tips value and quantity
    private ExtraItemVo tipsVo;

    //Default order of items
    private String[] itemDefaultOrder;

    //Chosen extra items keyed by item name
    private Map<String, ExtraItemVo> extraItemMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_location_extra);
        Intent intent = getIntent();
        pickSummaryVo = intent.getParcelableExtra("pickSummaryVo");

        // Build up extra items
        extraItemMap = new HashMap<String, ExtraItemVo>();

        // list
        RecyclerView recList = (RecyclerView) findViewById(R.id.pickLocationExtraCardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        // getting extra items from json
        String extraItemString = intent.getStringExtra("extraOptionJson");
        // loadExtraItems fills itemDefaultOrder and already puts number-picker items into
        // extraItemMap, so the map must be created before this line.
        PickLocationExtraAdaptor pickLocationExtraAdaptor = new PickLocationExtraAdaptor(createList(), loadExtraItems(extraItemString),
                getString(R.string.tips));
        pickLocationExtraAdaptor.setOnItemClickListener(this);
        recList.setAdapter(pickLocationExtraAdaptor);

        // label showing the basic price
        TextView lblPriceBase = (TextView) findViewById(R.id.lblExtraPriceBasic);
        fmt = new FormatHelper();
        lblPriceBase.setText(fmt.formatCurrencyforDoubleRp(pickSummaryVo.getBasicPrice().doubleValue()));
        // A basic price of 10,000,000 or more, for example 12,500,000, is drawn at 15sp so the
        // longer currency string fits the label.
        if (pickSummaryVo.getBasicPrice() >= 1e7) {
            lblPriceBase.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        //set back button to be displayed in toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        lblPriceExtra = (TextView) findViewById(R.id.lblExtraPriceExtra);
        extraItemVoList = new ArrayList<ExtraItemVo>();

        // Quantity stays 1, so setLblPrice adds the tip cost exactly once; the cost starts at 0
        // until the user types a tip.
        tipsVo = new ExtraItemVo();
        tipsVo.setName(getResources().getString(R.string.tips));
        tipsVo.setQuantity(1);
        tipsVo.setCost(0.0);

        // init view
        setLblPrice();
    }

    // creating section (type 1: extra, type 2: tips)
    private List createList() {
        List result = new ArrayList<>();
        CardItemVo extraCardVo = new CardItemVo();
        extraCardVo.setTitle(getString(R.string.extra));
        extraCardVo.setType(PickLocationExtraAdaptor.TYPE_EXTRA_NORMAL);
        result.add(extraCardVo);

        CardItemVo tipsCardVo = new CardItemVo();
        tipsCardVo.setTitle(getString(R.string.tips));
        tipsCardVo.setType(PickLocationExtraAdaptor.TYPE_EXTRA_TIPS);
        result.add(tipsCardVo);
        return result;
    }

    // extra items
    private List loadExtraItems(String extraItemString) {
        List extraItemVoList = new ArrayList();
        // keep an empty order if the json can't be parsed
        itemDefaultOrder = new String[0];
        try {
            JSONArray jsonArray = new JSONArray(extraItemString);

            //initialize default item order
            itemDefaultOrder = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                //Set default order
                itemDefaultOrder[i] = getName(jsonObject.optString("name"));

                if ("checkbox".equals(jsonObject.optString("type"))) {
                    extraItemVoList.add(createCheckBoxVo(jsonObject.optInt("service_option_id"),
                            getName(jsonObject.optString("name")), jsonObject.optDouble("unit_price")));
                } else if ("number".equals(jsonObject.optString("type"))) {
                    // optInt returns 0 for a missing key, so a number option with no increment is
                    // dropped. An option with min 3 and max 1 is dropped as well.
                    if (jsonObject.optInt("qty_increment") >= 1 &&
                            jsonObject.optInt("min_qty") <= jsonObject.optInt("max_qty")) {
                        extraItemVoList.add(createNumberPickerVo(
                                jsonObject.optInt("service_option_id"),
                                getName(jsonObject.optString("name")),
                                jsonObject.optDouble("unit_price"),
                                jsonObject.optInt("min_qty"),
                                jsonObject.optInt("max_qty"),
                                jsonObject.optInt("qty_increment")));
                    }
                } else if ("select".equals(jsonObject.optString("type"))) {
                    // getJSONArray throws if "childs" is absent. The outer catch then stops the
                    // loop, so later entries build no items, but the items already added are kept.
                    Map childDetails = getChildDetails(jsonObject.getJSONArray("childs"));

                    // These keys must match the ones written in getChildDetails, or the casts
                    // receive null arrays.
                    extraItemVoList.add(createDropDownVo(
                            jsonObject.optInt("service_option_id"),
                            getName(jsonObject.optString("name")),
                            (int[]) childDetails.get("chileItemId"),
                            (String[]) childDetails.get("childItemList"),
                            (double[]) childDetails.get("childItemCost")

                    ));
                }

            }        } catch (JSONException e) {
            // On a parse failure the method still returns every item built before the error.
            // itemDefaultOrder keeps its length, or stays empty if the array itself could not be
            // parsed.
            e.printStackTrace();
        }
        return extraItemVoList;
    }
    /*Maps database values of option name to
    string resources so that they get translated*/
    private String getName(String databaseName){
        String reFormName = databaseName;
        // Names that match none of these cases pass through unchanged, so they still work as map
        // keys and order entries.
        if("Speaking Language".equals(databaseName)) reFormName = getResources().getString(R.string.language);
        else if("No of Passengers".equals(databaseName)) reFormName = getResources().getString(R.string.passengers);
        else if("Porterage".equals(databaseName)) reFormName = getResources().getString(R.string.porterage);
        else if("Indonesian".equals(databaseName)) reFormName = getResources().getString(R.string.indonesian);
        else if("English".equals(databaseName)) reFormName = getResources().getString(R.string.english);
        return reFormName;
    }

    private Map getChildDetails(JSONArray jsonArray){
        Map returnMap = new HashMap();

        // Three parallel arrays share the child's position as index. A child that fails to parse
        // leaves 0, null and 0.0 in its slot, and the other children are still read.
        int[] chileItemId = new int[jsonArray.length()];
        String[] childItemList = new String[jsonArray.length()];
        double[] childItemCost = new double[jsonArray.length()];
        for(int i = 0;i<jsonArray.length();i++){
            try {
                JSONObject child = jsonArray.getJSONObject(i);
                chileItemId[i] = child.optInt("service_option_id");
                childItemList[i] = getName(child.optString("name"));
                childItemCost[i] = child.optDouble("unit_price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        returnMap.put("chileItemId", chileItemId);
        returnMap.put("childItemList", childItemList);
        returnMap.put("childItemCost", childItemCost);
        return returnMap;
    }

    // item type 2: checkbox
    private ExtraItemVo createCheckBoxVo(int id, String name, double cost) {
        // A checkbox starts outside extraItemMap and enters it only when onItemValueChange reports
        // it checked.
        return createExtraItemVo(id, name, 2, cost, null,
                null, null, null, null, null);
    }

    // item type 3: drop down
    private ExtraItemVo createDropDownVo(int id, String name, int[] itemId, String[] itemList, double[] itemCost) {
        // No quantity is set here; setLblPrice uses the dropdown's quantity as the index into
        // itemCost.
        return createExtraItemVo(id, name, 3, null, null,
                null, null, itemId, itemList, itemCost);
    }

    // item type 1: number picker, selected by default with its minimum quantity
    private ExtraItemVo createNumberPickerVo(int id, String name, double cost, Integer minValue, Integer maxValue, Integer addValue) {
        // Seeded into the map with quantity equal to its minimum, so it is priced before any user
        // action. For example, unit price 5000 with min 2 adds 10000.
        ExtraItemVo np = createExtraItemVo(id, name, 1, cost, minValue,
                maxValue, addValue, null, null, null, minValue);
        extraItemMap.put(np.getName(), np);
        return np;
    }

    /**
     * Same as the overload below except it leaves quantity unset; checkboxes and dropdowns use
     * this one.
     */
    private ExtraItemVo createExtraItemVo(int id, String name, int type, Double cost, Integer minValue, Integer maxValue, Integer addValue, int[] itemId, String[] itemList, double[] itemCost) {

        ExtraItemVo vo = new ExtraItemVo();
        vo.setId(id);
        vo.setName(name);
        vo.setType(type);
        vo.setCost(cost);
        vo.setMinValue(minValue);
        vo.setMaxValue(maxValue);
        vo.setAddValue(addValue);
        vo.setItemId(itemId);
        vo.setItemList(itemList);
        vo.setItemCost(itemCost);
        return vo;
    }
    private ExtraItemVo createExtraItemVo(int id, String name, int type, Double cost, Integer minValue, Integer maxValue, Integer addValue, int[] itemId, String[] itemList, double[] itemCost, Integer quantity) {

        ExtraItemVo vo = new ExtraItemVo();
        vo.setId(id);
        vo.setName(name);
        vo.setType(type);
        vo.setCost(cost);
        vo.setMinValue(minValue);
        vo.setMaxValue(maxValue);
        vo.setAddValue(addValue);
        vo.setItemId(itemId);
        vo.setItemList(itemList);
        vo.setItemCost(itemCost);
        vo.setQuantity(quantity);
        return vo;
    }
    // when item clicks
    @Override
    public void onItemValueChange(ExtraItemVo vo) {
        // Number pickers (1) and dropdowns (3) always stay chosen once changed, and checkboxes (2)
        // stay only while checked. Because items are keyed by name, two items with the same name
        // replace each other.
        boolean requiredService = false;
        if (vo != null) {
            switch (vo.getType()) {

                case 1:
                    requiredService = true;
                    break;
                case 2:
                    requiredService = vo.isChecked();
                    break;

                case 3:
                    requiredService = true;
                    break;

            }
            if (requiredService) {
                extraItemMap.put(vo.getName(), vo);
            } else {
                if (extraItemMap.containsKey(vo.getName())) {
                    extraItemMap.remove(vo.getName());
                }
            }
        }
        // Recomputes the total after every change, including a null item.
        setLblPrice();
    }

    // Get the changed tip value
    @Override
    public void onTipChange(Editable editable) {
        // Empty or non-numeric text throws here and counts as no tip.
        try {
            double tips = Double.parseDouble(editable.toString());
            // A tip larger than the basic price is refused: the user is alerted, the field is
            // cleared and the tip becomes 0. For example, a basic price of 100000 and a typed
            // 150000 give a tip of 0.
            if (tips > pickSummaryVo.getBasicPrice()) {
                showAlert(this, getResources().getString(R.string.alert_tips_too_much));
                editable.clear();
                tips = 0;
            }
            tipsVo.setCost(tips);
        } catch (Exception e){
            tipsVo.setCost(0.0);
        }
        setLblPrice();
    }

    //calculate current price
    private void setLblPrice() {
        // Starts from zero and rebuilds extraItemVoList on each call, so both reflect only the
        // current contents of extraItemMap.
        pickSummaryVo.setExtraPrice(0d);
        extraItemVoList.clear();

        double tempExtraPrice=0;

        //ordered item calculation
        ExtraItemVo vo;
        // Walking itemDefaultOrder rather than the HashMap keeps the list and the sum in JSON
        // order.
        for(String key:itemDefaultOrder) {
            
            if (extraItemMap.containsKey(key)) {
                // The running total is read back from the summary each time, so it carries the
                // sums of earlier items.
                tempExtraPrice = pickSummaryVo.getExtraPrice();
                vo = extraItemMap.get(key);
                extraItemVoList.add(vo);
                switch (vo.getType()) {
                    case 1:
                        // For example, quantity 2 at cost 5000 adds 10000. A checked 3000 checkbox
                        // would then bring the total to 13000.
                        tempExtraPrice += vo.getQuantity() * vo.getCost();
                        pickSummaryVo.setExtraPrice(tempExtraPrice);
                        break;
                    case 2:
                        if (vo.isChecked()) {
                            tempExtraPrice += vo.getCost();
                            pickSummaryVo.setExtraPrice(tempExtraPrice);
                        }
                        break;
                    case 3:
                        // for drop downs the quantity is the selected child index
                        tempExtraPrice += vo.getItemCost()[vo.getQuantity()];
                        pickSummaryVo.setExtraPrice(tempExtraPrice);
                        break;
                    case 4:
                        tempExtraPrice += vo.getCost() * vo.getQuantity();
                        pickSummaryVo.setExtraPrice(tempExtraPrice);
                        break;
                }
            }
        }
        // The tip is added after the items, so the extra price passed on includes it. For example,
        // 13000 plus a 2000 tip gives 15000.
        tempExtraPrice += tipsVo.getCost()*tipsVo.getQuantity();
        pickSummaryVo.setExtraPrice(tempExtraPrice);
        lblPriceExtra.setText(fmt.formatCurrencyforDoubleRp(pickSummaryVo.getExtraPrice()));
    }

    // when user clicks on confirm
    public void onConfirm(View view) {
        // The list and the price passed here are those built by the last setLblPrice call.
        Intent settlePaymentIntent = new Intent(this, SettlePaymentActivity.class);
        settlePaymentIntent.putExtra("pickSummaryVo", pickSummaryVo);
        // The cast holds because extraItemVoList is always created as an ArrayList in onCreate.
        settlePaymentIntent.putParcelableArrayListExtra("extraItemList", (ArrayList)extraItemVoList);
        settlePaymentIntent.putExtra("tipsVo", tipsVo);
        startActivity(settlePaymentIntent);
    }
}
