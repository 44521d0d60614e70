/*
 * Shows one reward gift, passed in through intent extras, and lets the signed-in user spend
 * loyalty points on it. onCreate loads the saved profile and address from the default
 * SharedPreferences, loads the gift image, makes a reference code and looks up an unexpired
 * product discount code for the user's country. Submit re-reads PointsEarned from UserMaster,
 * checks it against the gift's cost and shows a warranty dialog. Confirming it leads to the
 * address dialog for physical gifts, the sales-rep email dialog for discounts with no code, or
 * redeemPoints directly. redeemPoints saves the order in one batch and only on success updates the
 * preferences and runs a Runnable that sends a cloud mail and opens the confirmation screen.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Garmeto.utils.Debug;
import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LabGift extends Activity{

    private TextView giftcoupontext,giftDescription, promo_text, promo_code_text,expiry_text;
    private boolean canada;
    private boolean us;
    /**
     * Only salesRepEmail has an initializer; the other strings start null. salesRepEmail stays
     * empty unless the sales-rep dialog fills it, and both redeemPoints and the product-discount
     * mail read it.
     */
    private String tmpProdDiscCode,tmpProdDiscExpiry,promoCode,expiry,email,country,description,instruction,image,ccode,giftType,giftcoupon,giftpoints,salesRepEmail="";
    private ImageView gift_image;

/**
 * Written only inside the background callback of checkPoints.
 */
protected boolean pointsSufficient = false;
    /**
     * Seeded from preferences in onCreate and overwritten by the address dialog before
     * redeemPoints writes them to the server and back to preferences.
     */
    protected String department,address,building,state,city,zip,institution;
    /**
     * Last PointsEarned value read from UserMaster; each points check overwrites it before
     * comparing against the gift cost.
     */
    private int pointsEarned;
    /**
     * One shared field reused by every background call. Each callback cancels whichever dialog the
     * field holds when that callback runs.
     */
    private ProgressDialog progressDialog;
    SharedPreferences prefs;
    private Context context;
    private Button save,submitButton;
    /**
     * productDiscountCodeExists starts false and becomes true only when the discount-code query in
     * onCreate finds a row. A discount gift confirmed before that query returns therefore takes
     * the sales-rep email path.
     */
    private boolean productDiscountCodeExists = false,isPhysical=false;

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.labgift);

        giftcoupontext = (TextView) findViewById(R.id.giftcard);
        giftDescription = (TextView) findViewById(R.id.gift_description);

        save = (Button) findViewById(R.id.save);
        submitButton = (Button) findViewById(R.id.submit_button);
        promo_text = (TextView) findViewById(R.id.promotext);
        promo_code_text = (TextView) findViewById(R.id.promocode);
        expiry_text = (TextView) findViewById(R.id.expiry);
        gift_image = (ImageView) findViewById(R.id.sample_image_row);

        // Preference keys map onto fields as follows: Address1 to department, Address2 to building
        // and Address3 to address. redeemPoints writes the same keys back, so both sides must stay
        // in step.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        promo_text.setVisibility(View.GONE);
        expiry_text.setVisibility(View.GONE);
        // email falls back to an empty string while the address fields fall back to null.
        // redeemPoints turns null address values into empty strings before storing them.
        email = prefs.getString("userid", "");
        country = prefs.getString("Country", null);

        department = prefs.getString("Address1",null);
        building = prefs.getString("Address2",null);
        address = prefs.getString("Address3",null);
        institution = prefs.getString("Institution",null);
        city = prefs.getString("City",null);
        zip = prefs.getString("Zip",null);
        state = prefs.getString("State",null);
        context = this;

        // The starter of this activity must supply these extras. gcardpoints must parse as a whole
        // number, because each points comparison and redeemPoints pass it to Integer.valueOf,
        // which throws otherwise.
        final Bundle extras = getIntent().getExtras();

        giftcoupon = extras.getString("gcard");
        giftpoints = extras.getString("gcardpoints");
        isPhysical = extras.getBoolean("isPhysical");
        giftType = extras.getString("giftType");
        image = extras.getString("image");
        description = extras.getString("description");
        instruction = extras.getString("instruction");

        Log.e("----is physical?-----------", "" + isPhysical);

        // Picasso loads the image URL in the background and shows the flask drawable until the
        // download finishes.
        Picasso.with(context)
                .load(image)
                .placeholder(R.drawable.cflask)
                .into(gift_image);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeTab in the task is brought forward and the
        // activities above it are removed. finish also closes this screen in case it is not one of
        // them.
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(LabGift.this, HomeTab.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

        });

        // The title shows the gift name, and the same name is later sent as CouponName, giftName
        // and the mail's gift parameter.
        giftcoupontext.setText(giftcoupon);

        // Both branches below fetch a fresh points balance and show the same warranty dialog. They
        // differ only in what the dialog's Ok button does.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPhysical) {
                    // The last argument makes the spinner cancelable with Back. Cancelling only
                    // hides it; the query still runs and its callback still fires.
                    progressDialog = ProgressDialog.show(LabGift.this, "", "Loading...", true, true);
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("UserMaster");
                    // The user row is found by the email saved under userid. Only the first match
                    // is used below.
                    query.whereEqualTo("Email", prefs.getString("userid", null));
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> object, ParseException e) {
                            progressDialog.cancel();
                            // A query error and an empty result both end in the same toast. The
                            // screen stays open, so the user can tap Submit again.
                            if (e == null && !object.isEmpty()) {

                                // The fresh balance is cached under Points because redeemPoints
                                // computes the new local balance from that key, not from this
                                // field.
                                pointsEarned = object.get(0).getInt("PointsEarned");
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("Points", String.valueOf(pointsEarned));
                                ed.apply();
                                ed.commit();

                                // The check is inclusive. With 500 points and a gift costing 500,
                                // the dialog opens and the balance would drop to 0.
                                if (pointsEarned >= Integer.valueOf(giftpoints)) {

                                    AlertDialog.Builder alert = new AlertDialog.Builder(
                                            LabGift.this);
                                    alert.setTitle("Alert");

                                    alert.setMessage("I warrant that I will use this item solely for the benefit of my lab or other work related purposes and that I am not prohibited by employment, contract, law, regulation, or any code of conduct or an industry standard binding on my employer or myself from accepting a free item from Acme Labs and if necessary, have collected my employers approval to receive this item.");
                                    // Not cancelable, so the user must choose Ok or Cancel;
                                    // tapping outside does nothing.
                                    alert.setCancelable(false);
                                    alert.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {

                                                    // Physical gifts need a shipping address first. The
                                                    // address dialog calls redeemPoints only after every
                                                    // required field passes its checks.
                                                    showAddressDialog();

                                                }
                                            });
                                    // Cancel only closes the dialog. No points are touched and the
                                    // user stays on this screen.
                                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });

                                    alert.show();

                                } else {
                                    // When the balance is too low the screen closes right after
                                    // the toast, returning to the previous activity.
                                    Toast.makeText(getBaseContext(), "Sorry you don't have enough points to redeem this gift.", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else
                                Toast.makeText(getBaseContext(), "Sorry, Could not redeem this gift. Please try later.", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                else{
                    // Non-physical gifts run the same balance fetch; after confirmation they
                    // branch on giftType instead of asking for an address.
                    progressDialog = ProgressDialog.show(LabGift.this, "", "Loading...", true, true);
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("UserMaster");
                    query.whereEqualTo("Email", prefs.getString("userid", null));
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> object, ParseException e) {
                            progressDialog.cancel();
                            if (e == null && !object.isEmpty()) {

                                pointsEarned = object.get(0).getInt("PointsEarned");
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("Points", String.valueOf(pointsEarned));
                                ed.apply();
                                ed.commit();

                                if (pointsEarned >= Integer.valueOf(giftpoints)) {

                                    AlertDialog.Builder alert = new AlertDialog.Builder(
                                            LabGift.this);
                                    alert.setTitle("Alert");

                                    alert.setMessage("I warrant that I will use this item solely for the benefit of my lab or other work related purposes and that I am not prohibited by employment, contract, law, regulation, or any code of conduct or an industry standard binding on my employer or myself from accepting a free item from Acme Labs and if necessary, have collected my employers approval to receive this item.");
                                    alert.setCancelable(false);
                                    alert.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    Debug.showLog("P discount code exists " + productDiscountCodeExists + " gtype " + giftType);
                                                    // Routing: a discount gift with a live code is
                                                    // redeemed at once and mailed through the
                                                    // product-discount function. A discount gift without
                                                    // a code first asks for a sales-rep email. Every
                                                    // other type is redeemed as a consumer gift. The
                                                    // comparison ignores case, so "Discount" also
                                                    // matches.
                                                    if (giftType.equalsIgnoreCase("discount") && productDiscountCodeExists) {
                                                        redeemPoints(new Runnable() {
                                                            public void run() {
                                                                // This Runnable runs only after the batch save in
                                                                // redeemPoints succeeds. The cloud call has no
                                                                // callback, so its result is not waited for before
                                                                // the confirmation screen opens.
                                                                cloudCallMailGiftCardProductDiscount();
                                                                showMessage("Order for " + giftcoupon + " was submitted successfully. An Acme Labs official will contact you shortly for the gift to be processed.");
                                                            }
                                                        });
                                                    } else if (giftType.equalsIgnoreCase("discount") && !productDiscountCodeExists) {

                                                        // Points are not redeemed yet; the sales-rep dialog
                                                        // calls redeemPoints only after an email passes
                                                        // validation.
                                                        showSalesRepEmailDialog();
                                                    } else {
                                                        redeemPoints(new Runnable() {
                                                            public void run() {
                                                                cloudCallMailConsumerGift();
                                                                showMessage("Order for " + giftcoupon + " was submitted successfully. An Acme Labs official will contact you shortly for the gift to be processed.");
                                                            }
                                                        });
                                                    }

                                                }
                                            });
                                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });

                                    alert.show();

                                } else {
                                    Toast.makeText(getBaseContext(), "Sorry you don't have enough points to redeem this gift.", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else
                                Toast.makeText(getBaseContext(), "Sorry, Could not redeem this gift. Please try later.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        // Looks for a discount code for the user's saved country whose expiry is later than now.
        // With a null country the equality constraint is on null.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductDiscountCodes");
        query.whereEqualTo("country", country);
        // getFirstInBackground reports an error when no row matches, so the error branch below is
        // also the "no code" case.
        query.whereGreaterThan("productDiscountExpiry", Calendar.getInstance().getTime());

        // This three-argument show makes a spinner that Back cannot dismiss. It closes when the
        // lookup's callback runs.
        progressDialog = ProgressDialog.show(this, "", "Loading...");
        query.getFirstInBackground(new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject product, ParseException error) {

                progressDialog.cancel();
                expiry_text.setVisibility(View.GONE);
                if (error == null){
                    Debug.showLog("---------p discount code exists");
                    productDiscountCodeExists = true;
                    promoCode = product.getString("productDiscountCode");
                    if (product.getDate("productDiscountExpiry") != null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(product.getDate("productDiscountExpiry"));
                        // The text is the three-letter month from getMonth, then the day of month
                        // without padding, then the four-digit year, joined by spaces.
                        expiry = getMonth(c)+" "+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.YEAR);
                    } else{
                        expiry = "NA";
                    }
                }else{
                    Debug.showLog("---------p discount code not exist------");
                    promo_text.setVisibility(View.GONE);
                }

                // Only the text changes here. expiry_text and promo_text keep the GONE visibility
                // set in onCreate and at the start of this callback.
                if(productDiscountCodeExists){
                    if(promoCode==null)
                        promo_text.setText("--");
                    if(expiry!=null)
                        expiry_text.setText("Expires on "+expiry);
                }

            }
        });

        // One reference code per screen visit. It is reused as CouponRefNo, as orderID, as the
        // mail's coupon parameter and as refCode on the confirmation screen, which ties those
        // records together.
        ccode = generateCouponCode();

        giftDescription.setText(description);

        // This view is used to show the gift's cost in points rather than a promo code.
        promo_code_text.setVisibility(View.VISIBLE);
        promo_code_text.setText("Points : "+giftpoints);

    }//end of oncreate

    /**
     * Builds "LT" plus four characters picked from 36 letters and digits, which gives 36^4 =
     * 1,679,616 possible codes. Math.random is in [0, 1), so floor(r * 36) is always 0 to 35. For
     * example, r = 0.5 gives index 18, the letter 'S'.
     */
    public static String generateCouponCode() {

        String code="LT";
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        for(int i=0;i<4;i++){
            code = code + alphabet.charAt((int) Math.floor(Math.random() * alphabet.length()));

        }

        Log.e("Code",code);

        return code;
    }

    /**
     * Opens the confirmation screen with the message, reference code and gift instructions. finish
     * removes this screen, so Back does not lead to a second redemption of the same gift.
     */
    private void showMessage(String s){

        Intent i = new Intent(LabGift.this,LabGiftConfirm.class);
        i.putExtra("message",s);
        i.putExtra("refCode",ccode);
        i.putExtra("instruction",instruction);
        startActivity(i);
        finish();
    }

    /**
     * Used for discount gifts when no product discount code was found. The entered address goes
     * into salesRepEmail, which redeemPoints stores on the history record and the discount mail
     * sends as its email parameter.
     */
    private void showSalesRepEmailDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LabGift.this);
        builder.setTitle("Email Coupon");
        builder.setMessage("Please enter email of your sales rep");

        LayoutInflater li = getLayoutInflater();
        View txtlayout = li.inflate(R.layout.emailedit,null);
        final EditText emailEdit = (EditText)txtlayout.findViewById(R.id.dialogeditText1);

        builder.setView(txtlayout);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                salesRepEmail=emailEdit.getText().toString();

                // An empty entry is rejected before the format check. On rejection the dialog
                // closes with a toast and nothing is redeemed, so the user has to tap Submit
                // again.
                if(!salesRepEmail.equals("") && Register.isValidEmail(salesRepEmail)){

                    redeemPoints(new Runnable() {
                        public void run() {
                            cloudCallMailGiftCardProductDiscount();
                            showMessage("Your account manager will contact you to provide discount details.");
                        }
                    });
                } else {
                    dialog.dismiss();
                    Toast.makeText(getBaseContext(), "Please enter valid email", Toast.LENGTH_LONG).show();
                }

            }
        });

        AlertDialog myAlertDialog = builder.create();
        myAlertDialog.show();

    }

    /**
     * Mails the physical-gift order. It runs after redeemPoints has applied its editor, so
     * Institution already holds what the address dialog entered. The null callback means a failed
     * mail is not reported to the user.
     */
    protected void cloudCallMailPhysicalGift() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", "");
        params.put("gift", giftcoupon);
        params.put("coupon", ccode);
        params.put("phone", "");
        params.put("role", "");
        params.put("giftInstructions", instruction);
        params.put("inst", prefs.getString("Institution", null));
        params.put("useremail", prefs.getString("userid", null));
        // String concatenation turns a missing Fname or Lname into the text "null" inside the
        // name.
        params.put("username", prefs.getString("Fname", null) + " " + prefs.getString("Lname", null));

        ParseCloud.callFunctionInBackground("mailNewPhysicalGifts", params, null);
    }

    /**
     * Same parameters as the physical-gift mail, sent to the consumer-gift cloud function instead.
     */
    protected void cloudCallMailConsumerGift() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", "");
        params.put("gift", giftcoupon);
        params.put("coupon", ccode);
        params.put("phone", "");
        params.put("role", "");
        params.put("giftInstructions", instruction);
        params.put("inst", prefs.getString("Institution", null));
        params.put("useremail", prefs.getString("userid", null));
        params.put("username", prefs.getString("Fname", null) + " " + prefs.getString("Lname", null));

        ParseCloud.callFunctionInBackground("mailNewConsumerGifts", params, null);
    }

    /**
     * Unlike the other two mails, this one sends salesRepEmail as email and omits
     * giftInstructions. salesRepEmail is still empty when a discount code existed, because the
     * sales-rep dialog was skipped.
     */
    private void cloudCallMailGiftCardProductDiscount() {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", salesRepEmail);
        params.put("gift", giftcoupon);
        params.put("coupon", ccode);
        params.put("phone", "");
        params.put("role", "");
        params.put("inst", prefs.getString("Institution", null));
        params.put("useremail", prefs.getString("userid", null));
        params.put("username", prefs.getString("Fname", null) + " " + prefs.getString("Lname", null));

        ParseCloud.callFunctionInBackground("mailGiftCardProductDiscount", params, null);
    }

    //Redeeming Points Begins
	public void redeemPoints(final Runnable onSaved){

		// Cancelable with Back; cancelling hides only the spinner, and the save below continues.
		progressDialog = ProgressDialog.show(LabGift.this, "", "Loading...", true, true);
        String objectId = prefs.getString("ObjectId",null);

        // Both balances come from preferences. Points was refreshed by the Submit callback just
        // before, so it matches the server at that moment. Example: Points 1200, PointsRedeemed
        // 300 and a gift of 500 give pointsLeft 700 and sum 800.
        int redeemed= Integer.valueOf(prefs.getString("PointsRedeemed", "0"));
        int pointsLeft= Integer.valueOf(prefs.getString("Points", "0"));
        int sum = redeemed+Integer.valueOf(giftpoints);
        pointsLeft = pointsLeft - Integer.valueOf(giftpoints);

        Date date = new Date();

		// hh is a twelve-hour hour and the pattern has no AM/PM marker.
		String time = DateFormat.format("hh:mm MM.dd.yyyy", date).toString();
// Creating a new ParseObject and setting attributes
		ParseObject scnprod = new ParseObject("ScannedProducts");

		// One ScannedProducts row per redemption; Flag 2 distinguishes it from other kinds of
		// entries in the same class.
		scnprod.put("CouponName",giftcoupon);
		scnprod.put("Email", prefs.getString("userid", "NIL"));
		scnprod.put("CouponPoints",giftpoints);
		scnprod.put("CouponRefNo", ccode);
		scnprod.put("Fname",prefs.getString("Fname", "NIL")+" "+prefs.getString("Lname", "NIL"));
		// Missing preferences are stored as the literal text NIL here rather than left empty.
		scnprod.put("userObjectID",prefs.getString("ObjectId", "NIL"));
		if(salesRepEmail!=null && !salesRepEmail.isEmpty())
		scnprod.put("salesRepEmail",salesRepEmail);
		scnprod.put("ScannedTime", time);
		scnprod.put("Flag", 2); //flag set=2 for redeemed points

//updating

		ParseObject user_parseobj = new ParseObject("UserMaster");
		// Setting an objectId on a new ParseObject makes the save update that existing UserMaster
		// row, touching only the fields set below, instead of inserting a new row.
		user_parseobj.setObjectId(objectId);

		// increment is applied against the server's current value, so the stored totals move by
		// exactly the gift cost even if the locally computed pointsLeft is out of date.
		user_parseobj.increment("PointsRedeemed",Integer.valueOf(giftpoints));
		user_parseobj.increment("PointsEarned", -Integer.valueOf(giftpoints));


        // Null address fields become empty strings so the server columns hold text.
        user_parseobj.put("Address1",department==null? "":department);
        user_parseobj.put("Address2",building==null? "":building);
        user_parseobj.put("Address3",address==null? "":address);
        user_parseobj.put("Institution", institution==null? "":institution);
        user_parseobj.put("City", city==null? "":city);
        // State is written only when non-empty, so a blank state leaves the server's existing
        // value in place.
        if(state!=null && !state.isEmpty())
        user_parseobj.put("State",state==null? "":state);
        user_parseobj.put("Country", country==null? "":country);
        // The zip is stored on the server as Pincode but locally under Zip.
        user_parseobj.put("Pincode", zip==null? "":zip);

        //Gift Cards MGT
        ParseObject giftCardOrder = new ParseObject("GiftCardOrders");
        // The order row starts as Pending; nothing in this screen changes that status later.
        giftCardOrder.put("email",prefs.getString("userid", "NIL"));
        giftCardOrder.put("country",prefs.getString("Country", null));
        giftCardOrder.put("giftAmount",giftpoints);
        giftCardOrder.put("giftName",giftcoupon);
        giftCardOrder.put("orderID",ccode);
        giftCardOrder.put("status","Pending");


        // All three rows are saved in a single saveAllInBackground call, and its one callback
        // decides whether the local changes are kept.
        ArrayList<ParseObject> parseObjects = new ArrayList<>();
        parseObjects.add(giftCardOrder);
        parseObjects.add(user_parseobj);
        parseObjects.add(scnprod);

		final SharedPreferences.Editor ed;
		ed=prefs.edit();
		// These values are only staged in the editor. Without a successful save, neither the
		// balance nor the address in preferences changes.
		ed.putString("Points", String.valueOf(pointsLeft));
		ed.putString("PointsRedeemed", String.valueOf(sum));

		ed.putString("Address1",department==null? "":department);
		ed.putString("Address2",building==null? "":building);
        ed.putString("Address3",address==null? "":address);
		ed.putString("Institution", institution==null? "":institution);
		ed.putString("City", city==null? "":city);
        if(state!=null && !state.isEmpty())
		ed.putString("State",state==null? "":state);
		ed.putString("Country", country==null? "":country);
		// Zip is the key onCreate reads back on the next visit.
		ed.putString("Zip", zip==null? "":zip);

        // The balance and address are stored, and the gift confirmed, only once the order is saved.
        ParseObject.saveAllInBackground(parseObjects, new SaveCallback() {
            // On failure the toast is the only effect. The Runnable does not run and ccode is
            // unchanged, so a retry from Submit reuses the same reference code.
            public void done(ParseException e) {
                progressDialog.cancel();
                if (e == null) {
                    ed.apply();
                    ed.commit();
                    onSaved.run();
                } else
                    Toast.makeText(getBaseContext(), "Sorry, Could not redeem this gift. Please try later.", Toast.LENGTH_LONG).show();
            }
        });
	} //end of redeeming points

    /**
     * Refreshes the cached balance and sets pointsSufficient inside the background callback. The
     * value returned is the field's value at call time, before that callback runs. The comparison
     * here is strict: 500 points against a 500-point gift counts as insufficient and closes the
     * screen.
     */
    public boolean checkPoints(){

        progressDialog = ProgressDialog.show(LabGift.this, "", "Loading...", true, true);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserMaster");
        query.whereEqualTo("Email", prefs.getString("userid", null));
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> object, ParseException e) {
                progressDialog.cancel();
                // Query errors and empty results fall through with no message, and
                // pointsSufficient keeps its previous value.
                if (e == null && !object.isEmpty()) {

                    pointsEarned = object.get(0).getInt("PointsEarned");
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("Points", String.valueOf(pointsEarned));
                    ed.apply();
                    ed.commit();

                    if (pointsEarned > Integer.valueOf(giftpoints)) {

                        pointsSufficient = true;

                    } else {

                        Toast.makeText(getBaseContext(), "Sorry you don't have enough points to redeem this gift.", Toast.LENGTH_LONG).show();
                        finish();
                        pointsSufficient = false;
                    }
                }
            }
        });

        return pointsSufficient;

    }

    /**
     * Maps the zero-based Calendar.MONTH constants to three-letter English abbreviations. Any
     * value not listed returns null, which would print as "null" in the expiry text.
     */
    private String getMonth(Calendar calendar) {

        String month = null;
        switch(calendar.get(Calendar.MONTH)){
            case Calendar.JANUARY: month = "Jan";
                break;
            case Calendar.FEBRUARY: month = "Feb";
                break;
            case Calendar.MARCH: month = "Mar";
                break;
            case Calendar.APRIL: month = "Apr";
                break;
            case Calendar.MAY: month = "May";
                break;
            case Calendar.JUNE: month = "Jun";
                break;
            case Calendar.JULY: month = "Jul";
                break;
            case Calendar.AUGUST: month = "Aug";
                break;
            case Calendar.SEPTEMBER: month = "Sep";
                break;
            case Calendar.OCTOBER: month = "Oct";
                break;
            case Calendar.NOVEMBER: month = "Nov";
                break;
            case Calendar.DECEMBER: month = "Dec";
                break;
        }

        return month;
    }

    //Physical gifts

    protected void showAddressDialog() {
        // Builds and shows the shipping-address dialog for physical gifts. It is prefilled from
        // the address fields, validates every field on Proceed, and on success calls redeemPoints
        // with a Runnable that sends the physical-gift mail. Each failed check shows a toast and
        // opens the dialog again.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.address_edit, null);

        final EditText addressEdit = (EditText) view.findViewById(R.id.address_edit_text);
        final EditText cityEdit = (EditText) view.findViewById(R.id.city_edit_text);
        final Spinner stateSpinner = (Spinner) view.findViewById(R.id.state_spinner);
        final EditText zipEdit = (EditText) view.findViewById(R.id.zip_edit_text);
        final EditText departmentEdit = ((EditText) view.findViewById(R.id.department_edit_text));
        final EditText institutionEdit = ((EditText) view.findViewById(R.id.institution_edit_text));
        final EditText buildingEdit = ((EditText) view.findViewById(R.id.building_edit_text));
        final Spinner countrySpinner = ((Spinner) view.findViewById(R.id.country_spinner));
        final TextView stateText = ((TextView) view.findViewById(R.id.state_text));

        // Prefills from the fields, so a dialog reopened after a failed check shows what the user
        // typed the last time.
        getAddress(departmentEdit, buildingEdit, institutionEdit, addressEdit, cityEdit, zipEdit, stateSpinner, stateText, countrySpinner);

        // The state picker matters only for the United States; for other countries it and its
        // label are hidden but still read on Proceed.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(countrySpinner.getSelectedItem().toString().equals("United States")){
                    stateText.setVisibility(View.VISIBLE);
                    stateSpinner.setVisibility(View.VISIBLE);
                }else{
                    stateText.setVisibility(View.GONE);
                    stateSpinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Address");
        builder.setView(view);
        // Not cancelable, so only Proceed or Cancel closes it.
        builder.setCancelable(false);

        builder.setPositiveButton("Proceed", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The address is checked first. The fields are assigned before the remaining
                // checks, so a reopened dialog keeps the entered values.
                if (addressEdit.getText().length() > 0) {
                    address = addressEdit.getText().toString();
                    department = departmentEdit.getText().toString();
                    building = buildingEdit.getText().toString();
                    // The state is read from the spinner even when it is hidden, so for other
                    // countries whatever item it holds is stored.
                    state = stateSpinner.getSelectedItem().toString();
                    country = countrySpinner.getSelectedItem().toString();
                    zip = zipEdit.getText().toString();
                    city = cityEdit.getText().toString();
                    institution = institutionEdit.getText().toString();

                    if(department == null || department.isEmpty()){
                        Toast.makeText(context, "Please enter your department", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else if(building == null || building.isEmpty()){
                        Toast.makeText(context, "Please enter your building or room number", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else if(institution == null || institution.isEmpty()){
                        Toast.makeText(context, "Please enter your institution", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else if(address == null || address.isEmpty()){
                        Toast.makeText(context, "Please enter your address", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else if(city == null || city.isEmpty()){
                        Toast.makeText(context, "Please enter your City", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else if(countrySpinner.getSelectedItem().toString().equals("Select country")){
                        Toast.makeText(context, "Please enter your Country", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else if(countrySpinner.getSelectedItem().toString().equals("United States") &&  stateSpinner.getSelectedItem().toString().equals("Select State")){
                        Toast.makeText(context, "Please select your state", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else if(zip == null || zip.isEmpty()){

                        Toast.makeText(context, "Please enter your zip code", Toast.LENGTH_LONG).show();
                        showAddressDialog();
                    }else {
                        // Reached only when every check passes. The Runnable runs after the save
                        // succeeds, so the mail and confirmation never go out for an order that
                        // failed to save.
                        redeemPoints(new Runnable() {
                            public void run() {
                                cloudCallMailPhysicalGift();
                                showMessage("Order for " + giftcoupon + " was submitted successfully. The order will be processed in two weeks. The gift will be shipped to your address.");
                            }
                        });
                    }
                    // Runs after both the valid and the invalid branch; on failure a new dialog
                    // has already been shown in place of this one.
                    dialog.cancel();
                }
                else {
                    Toast.makeText(context,
                            "Please enter your address",
                            Toast.LENGTH_SHORT).show();
                    showAddressDialog();
                }
            }
        });

        // Cancel redeems nothing and leaves the edited values unsaved.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();


    }
    /**
     * Fills the dialog's views from the current fields. The country spinner is selected by an
     * exact match against R.array.country_array; with no match it keeps its default item.
     */
    private void getAddress(EditText departmentEdit, EditText buildingEdit, EditText institutionEdit, EditText
            addressEdit, EditText cityEdit, EditText zipEdit, Spinner stateSpinner, TextView stateText, Spinner
            countrySpinner) {

        addressEdit.setText(address);
        cityEdit.setText(city);
        zipEdit.setText(zip);
        departmentEdit.setText(department);
        institutionEdit.setText(institution);
        buildingEdit.setText(building);

        String[] countries = getResources().getStringArray(R.array.country_array);

        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals(country)) {
                countrySpinner.setSelection(i);
                break;
            }
        }

        // Only "United States" shows the state spinner and preselects the saved state by exact
        // match. Otherwise the spinner and its label are hidden, which covers a null or empty
        // country too.
        if (country != null && !country.equals("") && country.equals("United States")) {
            stateSpinner.setVisibility(View.VISIBLE);
            String[] states = getResources().getStringArray(R.array.state_array);
            for (int i = 0; i < states.length; i++) {
                if (states[i].equals(state)) {
                    stateSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            stateSpinner.setVisibility(View.GONE);
            stateText.setVisibility(View.GONE);
        }
    }

}
