/*
 * Builds an "about" dialog from an inflated layout with two HTML-formatted text views whose links
 * respond to taps. The OK button sends control through onCancel, which asks the hosting
 * MainActivity to synchronize its navigation. The neutral button asks that same activity to share
 * the app. The activity reference is captured in onAttach only when the host is a MainActivity.
 */
package ru.lordetro.android.squadtube;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class AboutDialogFragment extends AppCompatDialogFragment {

    /**
     * Assigned in onAttach only when the host context is a MainActivity; otherwise it stays null,
     * which onCancel checks before use.
     */
    private MainActivity mCallbackListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        //  Inflate and set the layout for the dialog
        //  Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_about_dialog, null);

        TextView aboutTextView = view.findViewById(R.id.about_TextView);
        // Without a link movement method the HTML links would render but taps on them would do
        // nothing.
        aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
        aboutTextView.setText(Html.fromHtml(getString(R.string.about_text)));
        TextView aboutAuthorTextView = view.findViewById(R.id.about_author_TextView);
        aboutAuthorTextView.setMovementMethod(LinkMovementMethod.getInstance());
        aboutAuthorTextView.setText(Html.fromHtml(getString(R.string.about_author_text)));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
               .setTitle(R.string.about)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // Calling onCancel here means pressing OK triggers the same navigation sync
                       // as cancelling with back or an outside touch.
                       onCancel(dialog);
                   }
               })
                .setNeutralButton("Поделиться", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mCallbackListener.shareApp();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(mCallbackListener != null) {
            mCallbackListener.synchronizeNavigation();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The instanceof check keeps a different host from causing a ClassCastException.
        if(context instanceof MainActivity) {
            mCallbackListener = (MainActivity) context;
        }
    }

}
