package ru.lordetro.android.squadtube;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Asks for a video's youtu.be link and opens the setup screen of the squad being set up, which
 * adds the video to it.
 */
public class AddVideoDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText linkView = new EditText(getActivity());
        linkView.setHint(DummySquad.YOUTUBE_URI);
        linkView.setSingleLine();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_video_button)
                .setView(linkView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> addVideo(linkView.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void addVideo(String link) {
        // The setup screen adds the video by its link and lists it; a setup screen that opened
        // this dialog gives way to it.
        startActivity(SetupSquadActivity.newIntentByUri(getActivity(), link));
        if (getActivity() instanceof SetupSquadActivity) {
            getActivity().finish();
        }
    }
}
