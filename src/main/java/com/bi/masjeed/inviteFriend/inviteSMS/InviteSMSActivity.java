/*
 * Reads the phone number typed into the shared invite layout and, on a tap of the send button,
 * opens an SMS app with the invitation text already written, then closes this screen.
 */
package com.bi.masjeed.inviteFriend.inviteSMS;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.bi.masjeed.R;
import com.bi.masjeed.services.ServiceConstants;

/**
 * Takes a friend's phone number and hands an invitation to the system's SMS app.
 */
public class InviteSMSActivity extends ActionBarActivity {

    private EditText numberEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        numberEditText = (EditText) findViewById(R.id.inviteEditText);
        numberEditText.setHint("Phone number");
        // TYPE_CLASS_PHONE brings up the dial keypad instead of a full keyboard.
        numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        findViewById(R.id.inviteSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming drops surrounding spaces before the number goes into the smsto Uri.
                sendInvitation(numberEditText.getText().toString().trim());
            }
        });
    }

    private void sendInvitation(String number) {
        // ACTION_SENDTO with an smsto Uri limits the choice to messaging apps, with this number as
        // the recipient.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        // "sms_body" is the extra that messaging apps read as the text of the message.
        sendIntent.putExtra("sms_body", "Masjeed, the best social network based on masjid. Let's join ! - " + ServiceConstants.MASJEED_PLAYSTORE_URL);
        startActivity(sendIntent);
        finish();
    }
}
