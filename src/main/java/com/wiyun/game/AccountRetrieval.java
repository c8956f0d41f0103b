/*
 * Screen where the current user binds an email and/or mobile number and sets a password used to
 * recover the account. initViews pre-fills the form from WiGame.getCurrentUser() and shows the
 * old-password row only when a password already exists. onClick validates the input and sends it
 * through ChallengeApi.setAccountRetrieval. The result comes back as an ApiResponse on the EventBus,
 * which the activity joins in onCreate and leaves in onDestroy; handle updates the cached User on
 * success and closes the screen.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.util.TextCodec;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

public class AccountRetrieval extends Activity implements View.OnClickListener, EventListener
{
  private EditText emailField;
  private EditText mobileField;
  private EditText oldPasswordField;
  private EditText newPasswordField;
  private EditText confirmPasswordField;
  private FrameLayout contentFrame;

  private void registerListener()
  {
    EventBus.getInstance().addHandler(this);
  }

  private void initViews()
  {
    // contentFrame is the container handed to ImageLoader.showLoading and hideLoading throughout
    // this activity.
    this.contentFrame = ((FrameLayout)findViewById(android.R.id.content));
    this.emailField = ((EditText)findViewById(R.id.wy_edit));
    this.mobileField = ((EditText)findViewById(R.id.wy_edit2));
    this.oldPasswordField = ((EditText)findViewById(R.id.wy_edit3));
    this.newPasswordField = ((EditText)findViewById(R.id.wy_edit4));
    this.confirmPasswordField = ((EditText)findViewById(R.id.wy_edit5));
    User myself = WiGame.getCurrentUser();
    // the old password is only asked for when one is already set
    this.oldPasswordField.setVisibility(myself.hasUsablePassword() ? 0 : 8);
    ((TextView)findViewById(R.id.wy_text)).setVisibility(myself.hasUsablePassword() ? 0 : 8);
    ((TextView)findViewById(R.id.wy_text2)).setText(myself.hasUsablePassword() ? R.string.wy_label_new_password_colon : R.string.wy_label_password_colon);

    // Pre-fills whatever is already bound, so the user edits the current values instead of
    // retyping them.
    this.emailField.setText(myself.getBoundEmail());
    this.mobileField.setText(myself.getBoundMobile());

    Button btn = (Button)findViewById(R.id.wy_button);
    btn.setOnClickListener(this);
  }

  @Override
  public void handle(ApiResponse response)
  {
    // Only request code 21 is handled; every other response on the bus is ignored.
    switch (response.requestCode)
    {
    default:
      break;
    case 21:
      // Both branches push view work through runOnUiThread, so toasts, the loading view and finish
      // run on the main thread whichever thread delivers the response.
      if (response.failed)
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            ImageLoader.hideLoading(contentFrame);
            Toast.makeText(AccountRetrieval.this, (String)response.data, Toast.LENGTH_SHORT).show();
          }
        });
      else
      {
        // On success the locally cached User takes the trimmed field values and is marked as
        // having a password, so reopening this screen shows the old-password row; refreshUser then
        // requests fresh data for this user.
        User myself = WiGame.getCurrentUser();
        myself.setBoundEmail(this.emailField.getText().toString().trim());
        myself.setBoundMobile(this.mobileField.getText().toString().trim());
        myself.setHasUsablePassword(true);
        ChallengeApi.getUser(WiGame.getCurrentUserId());
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Toast.makeText(AccountRetrieval.this, R.string.wy_toast_account_retrieval_is_set, Toast.LENGTH_SHORT).show();
            // The screen closes only on success; after a failure the loading view is hidden and
            // the form stays open for another try.
            AccountRetrieval.this.finish();
          }
        });
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.wy_button:
      // Email and mobile are trimmed, while passwords are taken exactly as typed.
      String email = this.emailField.getText().toString().trim();
      String mobile = this.mobileField.getText().toString().trim();

      String oldPassword = this.oldPasswordField.getText().toString();
      String newPassword = this.newPasswordField.getText().toString();

      String confirmPassword = this.confirmPasswordField.getText().toString();

      // Checks run in order and stop at the first failure with a single toast: an empty email plus
      // an empty mobile stops here, while a blank email with a filled mobile passes and skips the
      // email format check.
      if ((TextUtils.isEmpty(email)) && (TextUtils.isEmpty(mobile)))
      {
        Toast.makeText(this, R.string.wy_toast_please_provide_at_least_one, Toast.LENGTH_SHORT).show();
      }
      else if ((!TextUtils.isEmpty(email)) && (!ImageLoader.isValidEmail(email)))
      {
        Toast.makeText(this, R.string.wy_toast_email_is_invalid, Toast.LENGTH_SHORT).show();
      }
      else if ((WiGame.getCurrentUser().hasUsablePassword()) && (TextUtils.isEmpty(oldPassword)))
      {
        Toast.makeText(this, R.string.wy_toast_old_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
      }
      else if (TextUtils.isEmpty(newPassword))
      {
        Toast.makeText(this, R.string.wy_toast_new_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
      }
      else if (TextUtils.isEmpty(confirmPassword))
      {
        Toast.makeText(this, R.string.wy_toast_confirm_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
      }
      else if (!newPassword.equals(confirmPassword))
      {
        Toast.makeText(this, R.string.wy_toast_two_passwords_not_match, Toast.LENGTH_SHORT).show();
      }
      else
      {
        // Both passwords go through ImageLoader.digest and then TextCodec.encode; without an
        // existing password the hidden old-password field is empty and is still encoded and sent.
        // The loading view stays until handle receives the response.
        ImageLoader.showLoading(this.contentFrame);
        ChallengeApi.setAccountRetrieval(email, mobile, TextCodec.encode(ImageLoader.digest(oldPassword)), TextCodec.encode(ImageLoader.digest(newPassword)));
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.wy_activity_account_retrieval);
    // Subscribing before initViews puts the activity on the bus before onClick can send any
    // request.
    registerListener();
    initViews();
  }

  @Override
  protected void onDestroy()
  {
    // Removing the handler stops the bus from calling back into a destroyed activity.
    ImageLoader.hideLoading(this.contentFrame);
    EventBus.getInstance().removeHandler(this);
    super.onDestroy();
  }
}
