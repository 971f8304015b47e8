/*
 * Shows the signed-in user's stored name, email and avatar. The user can post an edited name and
 * email, sign out this device, open the password-change screen or preview a gallery image as the
 * avatar. Values read from UserUtils fill the fields, and doEdit posts them as form params. On
 * API_SUCCESS the whole reply is handed back to UserUtils through saveUserString. Each request
 * shows a loading dialog that its success and failure callbacks both dismiss. A picked image is
 * only drawn into avatarField, because doEdit sends just email and full_name.
 */
package com.dorrevia.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.experimental.ChangePasswordActivity;
import com.dorrevia.app.picasso.transformations.AvatarTransformation;
import com.dorrevia.app.utils.DeviceUtils;
import com.dorrevia.app.utils.DialogUtils;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.ServerHostUtils;
import com.dorrevia.app.utils.SignoutFlowInterface;
import com.dorrevia.app.utils.UserUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class EditProfileActivity extends DorreViaActivity implements SignoutFlowInterface {

    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying it. The
     * password screen uses 100 instead.
     */
    private static final int SELECT_PICTURE_CODE = 10;
    private ImageView avatarField;
    private TextView firstNameField;
    private TextView lastNameField;
    private TextView emailField;
    private TextView phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editprofile_layout);

        initComponents();


        // The complete name goes into firstNameField, and doEdit posts that same field as
        // full_name, so the whole name travels through one field.
        this.firstNameField.setText(UserUtils.getUserCompleteName(this));
        this.emailField.setText(UserUtils.getUserField(this, "email"));


    }

    /**
     * Must run after setContentView, since every findViewById here looks in that layout.
     */
    private void initComponents() {
        this.initActionBar(R.layout.general_backactionbar_layout);
        this.setSupportTitle("Edit Profile");

        this.setActionButtonStyle(R.drawable.general_done_icon);
        this.setActionButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneEditingClick();
            }
        });

        avatarField = (ImageView) findViewById(R.id.editprofile_useravatar_field);
        firstNameField = (TextView) findViewById(R.id.editprofile_firstname_field);
        lastNameField = (TextView) findViewById(R.id.editprofile_lastname_field);
        emailField = (TextView) findViewById(R.id.editprofile_email_field);
        phoneField = (TextView) findViewById(R.id.editprofile_phone_field);

        // With no stored avatar the image view keeps what the layout gives it. Otherwise Picasso
        // scales the image to 205x205 before AvatarTransformation is applied.
        if( UserUtils.getUserFieldAvatar(this) != null ) {
            Picasso.with(this.getApplicationContext()).load(UserUtils.getUserFieldAvatar(this)).resize(205, 205).transform(new AvatarTransformation()).into(avatarField);
        }


    }

    public void onDoneEditingClick() {
        doEdit();
    }

    /**
     * Posts to edit-account and, on success, stores the returned user and closes the screen with a
     * toast.
     */
    private void doEdit() {

        final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
        pDialog.show();

        try {
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();

            params.put("email", emailField.getText().toString());
            params.put("full_name", firstNameField.getText().toString());

            // device_id goes in the query string while email and full_name go in the POST body.
            client.post(ServerHostUtils.getServerHost() + "api/accounts/edit-account/?device_id=" + DeviceUtils.getDeviceId(this), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String content) {
                    pDialog.dismiss();
                    try {
                        JSONObject jresponse = new JSONObject( content );
                        Log.i("login-response", "" + content);
                        // Only API_SUCCESS saves the reply and closes the screen. Any other code
                        // leaves the screen open with no message. A reply that isn't JSON or lacks
                        // "code" lands in the catch and is only logged.
                        if( jresponse.getString("code").equals("API_SUCCESS") ) {
                            // The full reply string is stored, so later reads through UserUtils
                            // see the updated user.
                            saveUserString(jresponse.toString());


                            Toast.makeText(EditProfileActivity.this,"Your profile has been updated",Toast.LENGTH_LONG).show();

                            finish();



                        }

                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    pDialog.dismiss();
                    Log.i( "fail", "onFailure: " + content );
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps the save so that a parse error raised inside UserUtils is logged instead of thrown
     * into the HTTP callback.
     */
    private void saveUserString( String rawUser ) {
        try {
            UserUtils.saveUserFromResponseString(this, rawUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Interface for logout */
    public void onSignOutClick(View v) {
        doLogout();
    }

    /**
     * Signs out this device with a GET. On API_SUCCESS it returns RESULT_OK carrying the extra
     * "logoutresult" = ACTIVITY_LOGOUT_VALUE_OK to the caller, then closes.
     */
    private void doLogout() {

        final Dialog pDialog = DialogUtils.createLoadingMessage(this, "Please wait");
        pDialog.show();

        try {
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();

            // Logout is a GET whose only input is the device_id query value; params stays empty.
            String url = ServerHostUtils.getServerHost() + "api/accounts/logout/?device_id=" + DeviceUtils.getDeviceId(this);

            Log.i("url","" + url);

            client.get( url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String content) {
                    pDialog.dismiss();
                    try {
                        JSONObject jresponse = new JSONObject( content );
                        Log.i("login-response", "" + content);
                        if( jresponse.getString("code").equals("API_SUCCESS") ) {
                            Intent dataResult = new Intent();
                            dataResult.putExtra("logoutresult",ACTIVITY_LOGOUT_VALUE_OK);
                            // The caller receives this result only if it started this screen with
                            // startActivityForResult.
                            setResult(RESULT_OK, dataResult);



                            finish();
                        }

                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    pDialog.dismiss();
                    Log.i( "fail", "onFailure: " + error );
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onForgotPassClick(View view) {
        // onActivityResult here checks only SELECT_PICTURE_CODE, so a result for request 100 is
        // ignored.
        NavigationUtil.startActivityForResult(this, ChangePasswordActivity.class,100);
    }

    /**
     * Picks from the shared-storage images content URI. The result comes back in onActivityResult under
     * SELECT_PICTURE_CODE.
     */
    public void showGallery(View v) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),SELECT_PICTURE_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns a result other than RESULT_OK and changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE_CODE ) {
                Uri selectedImageUri = data.getData();

                // The image id is used for the thumbnail lookup.
                Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(this.getContentResolver(), this.getImageId(selectedImageUri), MediaStore.Images.Thumbnails.MINI_KIND, null );

                avatarField.setImageBitmap(bm);
            }
        }
    }


    /**
     * Returns the _ID of the first row for the URI. It returns 0 when the query gives no cursor.
     */
    public int getImageId(Uri uri) {
        String[] projection = { MediaStore.Images.Media._ID };
        // managedQuery ties the cursor's lifecycle to this activity.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = 0;
        if (cursor != null) {
            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            // The URI names a single image, so the first row is the one whose _ID is read.
            cursor.moveToFirst();
           return cursor.getInt(column_index);
        }
        return 0;
    }
}
