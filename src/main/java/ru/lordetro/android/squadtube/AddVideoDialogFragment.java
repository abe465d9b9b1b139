package ru.lordetro.android.squadtube;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Asks for a video's youtu.be link and adds the video to the squad being set up, the storage's
 * incomplete squad (a new one when there is none). The squad's listeners refresh the screens.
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
        SquadsStorage storage = SquadsStorage.getInstance(getActivity());
        SquadStreamModel squad = storage.getIncompleteSquad();
        if (squad == null) {
            squad = new SquadStreamModel();
            storage.addSquad(squad);
            storage.setIncompleteSquad(squad);
        }
        VideoEntryOld entry = squad.addVideoByUri(Uri.parse(link));
        if (entry != null) {
            squad.setThumbnailDrawable(null);
            storage.addVideo(entry);
        }
    }
}
