/*
 * Reads the address typed into the shared invite layout and, on a tap of the send button, builds a
 * mail intent with a subject and a body that links to the store page. It hands that intent to a
 * mail app and closes this screen.
 */
package com.bi.masjeed.inviteFriend;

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
 * Takes a friend's e-mail address and hands an invitation to the system's mail app.
 */
public class InviteEmailActivity extends ActionBarActivity {

    private EditText addressEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        addressEditText = (EditText) findViewById(R.id.inviteEditText);
        addressEditText.setHint("E-mail address");
        // The e-mail variation only refines a class, so it is combined with TYPE_CLASS_TEXT to get
        // the keyboard with "@".
        addressEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        findViewById(R.id.inviteSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming keeps stray spaces out of the mailto Uri; an empty field still sends,
                // with no recipient filled in.
                sendInvitation(addressEditText.getText().toString().trim());
            }
        });
    }

    private void sendInvitation(String address) {
        // ACTION_SENDTO with a mailto Uri offers only apps that handle mail, and the address
        // becomes the recipient.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Join me on Masjeed");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Masjeed, the best social network based on masjid. Let's join ! - " + ServiceConstants.MASJEED_PLAYSTORE_URL);
        startActivity(sendIntent);
        // Closing the form means Back from the mail app returns to the screen before it.
        finish();
    }
}
