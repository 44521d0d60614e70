/*
 * Runs a registration screen that collects name, email, institution, country, an optional US
 * state, a password and an optional profile picture. The camera and gallery buttons return images
 * through onActivityResult. There SavePhotoTask shrinks each image and writes it to a fixed file
 * on external storage, storing the saved path in photoPath. The Next button runs nextPage, which
 * validates every field, packs the values into pageOneData and calls checkUserExists. That method
 * queries the Parse "UserMaster" class by email: a match opens an alert that leads to login, and
 * no match opens InstrumentAdd with the packed list. onResume closes the screen whenever the
 * shared HomePage.loginStatus flag is true.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Alnodor.Life.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Register extends Activity
{
	private ImageView profilePicture;
	
	/**
	 * Filled only by nextPage from non-empty fields, so they keep the values from the last
	 * successful read.
	 */
	private String fname,lname,email,password;
	
	private String institution;
	private EditText fnamefield;

	private EditText lnamefield;

	private EditText emailfield;

	private EditText institutionfield;

	private EditText newpasswordfield;

	private EditText repeatpasswordfield;
	private Spinner countryList;
	private Spinner state;

	private Context context;

	private ProgressDialog pg;

	private AlertDialog myAlertDialog;
	private Button nextButton;
	private Button camera;
	private Button gallery;
	/**
	 * Built by nextPage in a fixed order: first name, last name, email, institution, country,
	 * password, photo path, state. The receiving screen gets it under "pg1data" and the order is
	 * the only thing that identifies each value.
	 */
	private ArrayList<CharSequence> pageOneData = new ArrayList<CharSequence>();

	/**
	 * Reset at the start of every nextPage call and set when any required input is empty or
	 * invalid.
	 */
	private boolean blank = false;

	/**
	 * Assigned only when both password fields are non-empty, so in other cases it keeps the result
	 * of an earlier attempt.
	 */
	private boolean match;

	private String country;
	
	private boolean alreadyregistered = false;

	private String userid;
	private String stateSelected;
	/**
	 * Combined with dir to form the folder where SavePhotoTask writes myPicture.png and where
	 * onActivityResult looks for it again.
	 */
	private File sdRoot;
	private String dir;
	
	/**
	 * Path of the saved profile picture, written by the gallery branch and then by SavePhotoTask.
	 * It stays null when no picture was chosen, and null is then packed into pageOneData.
	 */
	private String photoPath;
	 InputMethodManager inputManager;
	 private LocationManager locationManager;
	
	@Override
	public void onStart()
	{
	    super.onStart();
	   
	}

	@Override
	public void onStop()
	{
	    super.onStop();

	    
    }

	@Override
	public void onResume()
	{
	    super.onResume();

	    // A caller can pass "loginstatus" to update the shared HomePage flag. The extra is removed
	    // afterwards so later resumes of this screen do not apply it again.
	    Bundle extras = getIntent().getExtras();

	    if (extras != null && extras.containsKey("loginstatus"))
	    {
		HomePage.loginStatus = extras.getBoolean("loginstatus");
		Log.e("----------Register----------", "------------Loginstatus changed to false");
		getIntent().removeExtra("loginstatus");
	    }
	    Log.e("----------Register----------", String.valueOf(HomePage.loginStatus));
	    // Once the user is logged in, the registration screen has no purpose and is closed.
	    if(HomePage.loginStatus)
	    {
	    	finish();
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, or Android throws an exception.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.register);
	    inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		
		fnamefield = (EditText) findViewById(R.id.firstname);
		lnamefield = (EditText) findViewById(R.id.lastname);
		emailfield = (EditText) findViewById(R.id.ins_serial);
		institutionfield = (EditText) findViewById(R.id.institutionedit);
		countryList = (Spinner) findViewById(R.id.countrylist1);
		nextButton = (Button) findViewById(R.id.nextpage);
		newpasswordfield = (EditText) findViewById(R.id.newpassword);
		repeatpasswordfield = (EditText) findViewById(R.id.repeatpassword);
		profilePicture=(ImageView)findViewById(R.id.profile);
		camera=(Button)findViewById(R.id.takePhoto);
		gallery=(Button)findViewById(R.id.choose);
		sdRoot=Environment.getExternalStorageDirectory();
		dir = "/Pictures/LifeTechnologies/";
		state=(Spinner)findViewById(R.id.states);
		context = this;

		// Only warns; the form stays usable, and the Next button checks connectivity again before
		// submitting.
		if (!isOnline())
		{
			Toast t = Toast.makeText(getBaseContext(), "No Network Connectivity", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}		

		// Pre-fills the email field when UserEmailFetcher finds an address; a null result leaves
		// the field empty.
		userid = UserEmailFetcher.getEmail(this);

		if (userid != null)
		{
			emailfield.setText(userid);
		}
		
		 countryList.setOnItemSelectedListener(new OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The state spinner is shown only for "United States" (case-insensitive).
					// nextPage uses its visibility through isShown to decide whether a state is
					// required.
					if(countryList.getSelectedItem().toString().equalsIgnoreCase("united states")){
							((Spinner) findViewById(R.id.states)).setVisibility(View.VISIBLE);	
					}
					else
						((Spinner) findViewById(R.id.states)).setVisibility(View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					((Spinner) findViewById(R.id.states)).setVisibility(View.GONE);
					
				}

			});
		
		
		camera.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Shows the placeholder while the camera is open. If the capture is cancelled, the
				// else branch in onActivityResult restores the saved picture.
				profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.person));
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Request code 0 marks a camera result in onActivityResult.
				startActivityForResult(intent, 0);

			}

		});
		
		 gallery.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.person));
				Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 1 marks a gallery result in onActivityResult.
				startActivityForResult(pickPhoto , 1);
			}
		});

		
		institutionfield.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				// Spinners take no text input, so the keyboard is hidden before focus moves from
				// the institution field to the country list.
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					
					hideKeyboard();
					countryList.requestFocus();
					handled = true;

				}

				return handled;

			}

		});

		nextButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (!isOnline())
				{
					Toast t = Toast.makeText(getBaseContext(), "No Network Connectivity", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				else
				{
					// Clearing first keeps repeated taps from stacking several copies of the
					// values in the list that gets sent.
					pageOneData.clear();
					nextPage();
				}
			}

		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
	     super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	     // Request code 0 is the camera and 1 is the gallery picker.
	     if (requestCode==0 && resultCode ==RESULT_OK)
     	 {
	    	 if (imageReturnedIntent != null)
	    	 {
	    		 try
	    		 {
	    			Log.e("camera photo","-------------------------------");
	    	    	// With no output URI set, the camera app returns only a small thumbnail bitmap
	    	    	// under the "data" extra.
	    	    	Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get("data");
	    	    	new SavePhotoTask().execute(photo);
	    	    } 
	    		 catch (Exception e) 
	    		 {
	    			e.printStackTrace();
	    		 }
	    	 }
     	 }
	     else if(requestCode==1 && resultCode==RESULT_OK)
	     {
	    	 if (imageReturnedIntent != null)
	    	 {
		    	 try
		    	 {
		    		 Log.e("photo from gallery","-------------------------------");
		             Uri selectedImage = imageReturnedIntent.getData();
		             // Looks up the file-system path of the picked image through the MediaStore
		             // DATA column. The path is needed to open the file and to read its EXIF data.
		             String[] filePathColumn = {MediaStore.Images.Media.DATA};

		             Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		             cursor.moveToFirst();
		             int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		             String picturePath = cursor.getString(columnIndex);
		             cursor.close();
		             System.out.println(picturePath);
		          
		             File destination=new File(picturePath);
		          
		             InputStream in= null;
		             try
		             {
			              in = new FileInputStream(destination);	
		             }
		             catch (Exception e)
		             {
						e.printStackTrace();
		             }
		             
		             
		             
		             BitmapFactory.Options options = new BitmapFactory.Options();
		             // Decodes every second pixel in each direction, so a 4000x3000 photo loads as
		             // 2000x1500 and uses a quarter of the memory.
		             options.inSampleSize = 2;

		             Bitmap userImage = BitmapFactory.decodeStream(in,null, options);
		             if (in != null)
		            	 in.close();
		             
		             ExifInterface exif = null;
		             
		             try
		             {
		            	 exif= new ExifInterface(picturePath); 
		             }
		             catch (Exception e)
		             {					
						e.printStackTrace();
		             }
		             String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		             System.out.println(exifOrientation);
		             // images without an orientation tag are used as they are
		             if (exifOrientation != null && Integer.parseInt(exifOrientation)==6)
		             {
		            	   Matrix matrix = new Matrix();
		            	   matrix.postRotate(90);
		            	   userImage = Bitmap.createBitmap(userImage, 0, 0, userImage.getWidth(), userImage.getHeight(), matrix, true);
		            	   
		              }
		             // Temporarily points at the original gallery file. SavePhotoTask replaces it
		             // with the path of the scaled copy once that is written.
		             photoPath=picturePath;
		             new SavePhotoTask().execute(userImage);         
		    	}
		    	  catch (Exception e) 
		    	  {
	    			e.printStackTrace();
		    	  }
	    	 }
	     }
	     else 
	     {
					
				   // Any other result, such as a cancelled camera or picker, reloads the
				   // previously saved picture, if there is one, over the placeholder set before
				   // launching.
				   File photo = new File(sdRoot, dir + "myPicture.png");
					
					if (photo.exists())
					{
						Bitmap	bmp = BitmapFactory.decodeFile(photo.getAbsolutePath());						
						profilePicture.setImageBitmap(bmp);
					}
			}				
	     }
	
	/**
	 * Resolves a content URI to a file path by reading the MediaStore DATA column of the first row
	 * of a managed query.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	
	/**
	 * Returns true only when an active network exists and is connected or connecting. With no
	 * active network getActiveNetworkInfo gives null, so the result is false.
	 */
	public boolean isOnline()
	{
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();

	    if (netInfo != null && netInfo.isConnectedOrConnecting())
	    {
	        return true;
	    }
	    return false;
	}

	private void checkUserExists(String UserEmail)
	{
		// The dialog can be cancelled by the user. Every branch of the query callback also cancels
		// it before moving on.
		pg = ProgressDialog.show(this, "", "Loading...", true, true);

		if (UserEmail != null)
		{
			ParseQuery<ParseObject> query = ParseQuery.getQuery("UserMaster");
			query.whereEqualTo("Email", UserEmail);

			// Runs the query off the main thread; done() reports either the matching rows or an
			// exception.
			query.findInBackground(new FindCallback<ParseObject>()
			{
				public void done(List<ParseObject> users, ParseException e)
				{
					if (e == null)
					{
						// Any existing row with this email means the address is taken, so the user
						// is offered the login path instead of continuing.
						if (users.size() > 0)
						{
							pg.cancel();

							showAlert();
						}
						else
						{
							// No match: registration continues on the instrument screen with the
							// packed first-page values.
							Intent i = new Intent(Register.this, InstrumentAdd.class);
							i.putCharSequenceArrayListExtra("pg1data", pageOneData);
							pg.cancel();
							Register.this.startActivity(i);

						}

					}
					else
					{
						pg.cancel();
						Toast.makeText(getBaseContext(), "Sorry, some error occured. Please try later", Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	}
	
	
	protected void hideKeyboard()
	{
	    // A focused view is needed for its window token. With nothing focused the call is skipped.
	    if (getCurrentFocus() != null)
	    {
	    	inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);   			
	    }
	}
	
	public final static boolean isValidEmail(CharSequence target)
	{
	    if (target == null)
	    {
	        return false;
	    }
	    else
	    {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	protected void nextPage()
	{
		// Every field is checked without stopping at the first error, so all problems are marked
		// in one pass. The last failing field asks for focus last and keeps it.
		blank=false;
		
		if (!fnamefield.getText().toString().equals(""))
		{
			fname = fnamefield.getText().toString();
		}
		else
		{
			blank=true;
			fnamefield.setHintTextColor(Color.RED);
			fnamefield.setHint("Please enter your firstname");
			fnamefield.requestFocus();
		}

		if (!lnamefield.getText().toString().equals(""))
		{
			lname = lnamefield.getText().toString();
		}
		else
		{
			blank=true;
			lnamefield.setHintTextColor(Color.RED);
			lnamefield.setHint("Please enter your lastname");
			lnamefield.requestFocus();
		}

		if (!emailfield.getText().toString().equals("") && isValidEmail(emailfield.getText().toString()))
		{
			email = emailfield.getText().toString();
		}
		else
		{
			blank=true;
			// Invalid text is cleared so the red hint becomes visible in place of the bad address.
			emailfield.setText("");
			emailfield.setHintTextColor(Color.RED);
			emailfield.setHint("Please enter a valid email");
			emailfield.requestFocus();
		}
		
		if (!institutionfield.getText().toString().equals(""))
		{
			institution = institutionfield.getText().toString();
		}
		else
		{
			blank=true;
			institutionfield.setHintTextColor(Color.RED);
			institutionfield.setHint("Please enter your institution");
			institutionfield.requestFocus();
		}
		
		// "select country" is the placeholder entry, compared case-insensitively; choosing it
		// counts as missing.
		if (countryList!=null && !countryList.getSelectedItem().toString().equalsIgnoreCase("select country")) 
		{
			country = countryList.getSelectedItem().toString();
		} 
		else 
		{
			blank=true;
			countryList.requestFocus();
			Toast.makeText(context, "Please select a country", Toast.LENGTH_LONG).show();
		}
		
		// The state is required only while its spinner is visible, meaning the country is the
		// United States.
		if (state.isShown() && !state.getSelectedItem().toString().equalsIgnoreCase("select state")) 
		{
			stateSelected = state.getSelectedItem().toString();
		}
		else if(state.isShown()) 
		{
			blank=true;			
			state.requestFocus();
			Toast.makeText(context, "Please select a state", Toast.LENGTH_LONG).show();
		}

		if (!newpasswordfield.getText().toString().equals("") && !repeatpasswordfield.getText().toString().equals(""))
		{
			match = newpasswordfield.getText().toString().equals(repeatpasswordfield.getText().toString());
			
			if(match==true)
			{
				password = repeatpasswordfield.getText().toString();
			}
			else
			{
				// A mismatch clears both fields but does not set blank. The false match alone
				// stops submission below.
				match=false;
				newpasswordfield.setText("");
				repeatpasswordfield.setText("");
				newpasswordfield.setHintTextColor(Color.RED);
				repeatpasswordfield.setHintTextColor(Color.RED);
				newpasswordfield.setHint("New password");
				repeatpasswordfield.setHint("Re-enter password");
				Toast.makeText(getBaseContext(), "Passwords do not match.", Toast.LENGTH_SHORT).show();				
			}
		}
		else
		{
			blank=true;
			newpasswordfield.setHintTextColor(Color.RED);
			repeatpasswordfield.setHintTextColor(Color.RED);
			newpasswordfield.setHint("New password");
			repeatpasswordfield.setHint("Re-enter password");
		}
		

		// Both checks are needed because a password mismatch leaves blank false.
		if(blank==false && match==true)
		{
			pageOneData.add(fname);
			pageOneData.add(lname);
			pageOneData.add(email);
			pageOneData.add(institution);
			pageOneData.add(country);
			pageOneData.add(password);
			pageOneData.add(photoPath);
			pageOneData.add(stateSelected);
		
			checkUserExists(email);
		}

	}
	
	public void showAlert()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Register");
		builder.setMessage("Your email " + emailfield.getText().toString() + " is already registered. Please login with this email.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int i)
			{
				di.dismiss();

				// Stores the entered email under "userid" in the default preferences before the
				// login screen opens, then finishes this screen.
				SharedPreferences login = PreferenceManager.getDefaultSharedPreferences(Register.this);
				SharedPreferences.Editor ed = login.edit();
				ed.putString("userid", emailfield.getText().toString());
				ed.apply();
				ed.commit();

				Intent i1 = new Intent(Register.this, Login_new.class);

				Register.this.startActivity(i1);
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface di, int i)
			{
				di.dismiss();
				// Cancel clears the email so a different address can be entered.
				emailfield.setText("");
			}
		});

		myAlertDialog = builder.create();
		myAlertDialog.show();
	}
	
	/**
	 * Takes one bitmap. onPreExecute shows a toast on the UI thread, and doInBackground shrinks
	 * the image and writes it as PNG to sdRoot plus dir. onPostExecute shows the result in the
	 * profile view.
	 */
	class SavePhotoTask extends AsyncTask<Bitmap, String, String>
	{
		/**
		 * A fixed name means each new picture replaces the previous one, and onActivityResult
		 * reloads it by the same name.
		 */
		String fileName="myPicture.png";
		@Override
		protected void onPreExecute() 
		{
			Toast.makeText(getBaseContext(), "Saving picture...", Toast.LENGTH_SHORT).show();
			
		}
			@Override
		protected String doInBackground(Bitmap... bitmaps)
			{
	        ByteArrayOutputStream stream=null;
	        byte[] imageBytes=null;
	        File photo = null;
			try
			{
				stream = new ByteArrayOutputStream();
				
				// Scales to exactly 80x80 regardless of aspect ratio, so a 2000x1500 image is
				// squeezed to 80x80. PNG is lossless, so the quality value 100 has no effect.
				bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], 80, 80, false);
				bitmaps[0].compress(Bitmap.CompressFormat.PNG,100,stream);
				
			
				imageBytes = stream.toByteArray();

			     File mkDir = new File(sdRoot, dir);
			     // Creates any missing folders in the path, and any older picture of the same name
			     // is deleted before the new bytes are written.
			     mkDir.mkdirs();
			     
			     photo = new File(sdRoot, dir + fileName);
	            if (photo.exists())
	            {
	            	photo.delete();}
	         } catch (Exception e)
	         {
	            e.printStackTrace();
	         }
		     try
		     {
		    	 photoPath = photo.getPath();
	             FileOutputStream fos = new FileOutputStream(photoPath);
				fos.write(imageBytes);
				fos.flush();
				fos.close();
			}
		     catch (Exception e)
		     {
				// A failed write yields a null path, which onPostExecute handles.
				photoPath=null;
			}
		     
		    return photoPath;
		}
		
		@Override
		protected void onPostExecute(String photoPath)
		{
			try
			{
				// A null path makes the File constructor throw NullPointerException. The catch
				// turns that into a message asking for another image.
				File file = new File(photoPath);
				((ImageView)findViewById(R.id.profile)).setImageURI(Uri.fromFile(file));	
			}
			catch (Exception e)
			{
				Toast.makeText(context, "Sorry, Could not load file. Please select another image", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			
		}

	}
	
	
}
