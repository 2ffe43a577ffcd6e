/*
 * Shows a cancelable dialog of attachment actions: add emoji, take or pick a photo, pick a sync
 * file, or remove the attachment. Each button hands its clicked View to the matching method on the
 * hosting ZionForums activity. The only state is that parent reference, taken from the
 * constructor's Context, so the dialog must be created with that activity as its context.
 */
package com.calrolia.forums;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class AttachmentDialog extends Dialog {
    private ZionForums parent = null;
    
    public AttachmentDialog(Context context) {
        super(context);

        // A Context that is not a ZionForums throws ClassCastException here.
        parent = (ZionForums)context;
        
        // The layout must be set before the findViewById calls below, or they return null and
        // setOnClickListener throws.
        setContentView(R.layout.attachment_option);
        setTitle(R.string.TEXT_ATTACHMENT_DIALOG_TITLE);
        setCancelable(true);
        
        Button btnEmoji = (Button) findViewById(R.id.AddEmoji);
        btnEmoji.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parent.toggleEmojiPanel(v);
            }
        });
        Button btnTakePhoto = (Button) findViewById(R.id.TakePhoto);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parent.takePhoto(v);
            }
        });
        Button btnSelectPhoto = (Button) findViewById(R.id.SelectPhoto);
        btnSelectPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parent.selectPhoto(v);
            }
        });
        Button btnSelectSyncFile = (Button) findViewById(R.id.SelectSyncFile);
        btnSelectSyncFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parent.selectSyncfile(v);
            }
        });
        Button btnRemovePhoto = (Button) findViewById(R.id.RemovePhoto);
        btnRemovePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                parent.clearAttachment(v);
            }
        });
        Button btnCancel = (Button) findViewById(R.id.Cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only closes the dialog and calls nothing on the host.
                dismiss();
            }
        });
    }

}
