/*
 * Editor page for pictures across several files. The base class's hooks hand it an EditSession,
 * which it treats as a MultiEditSession. From that session it enables or disables the reset,
 * artwork and remove-tags buttons. It also shows or hides the pictures area, a count of pictures
 * that differ between files, and a spacer view. The two views it needs are looked up after the
 * base class inflates the layout.
 */
package com.norvovik.edym;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvovik.edym.position.EditSession;
import com.norvovik.edym.position.MultiEditSession;

public class EditorPicturesFragment extends EditorFragmentBase {

    private TextView additionalPicturesText;
    private View spaceView;

    /**
     * The session passes through unchanged, since toPresenter returns its argument.
     */
    @Override
    EditSession createSession(MultiEditSession state) {
        return toPresenter(state);
    }

    @Override
    void updateEnabledState(EditSession state) {
        // Both hooks cast to MultiEditSession, so every session given to this fragment must be of
        // that type.
        updateEnabledState((MultiEditSession)state);
    }

    @Override
    void updateAdditional(EditSession state) {
        updateSharedPictures((MultiEditSession)state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        additionalPicturesText = (TextView)
                view.findViewById(R.id.editor_text_additional_pictures);
        spaceView = view.findViewById(R.id.editor_pictures_space);
        return view;
    }

    MultiEditSession toPresenter(MultiEditSession state) {
        return state;
    }

    void updateEnabledState(MultiEditSession state) {
        // While busy, all three buttons are disabled regardless of the session state.
        if (isBusy()) {
            resetButton.setEnabled(false);
            artworkButton.setEnabled(false);
            removeTagsButton.setEnabled(false);
        } else {
            boolean canAdd = state.canEditPictures();
            boolean pinned = state.isPinned();
            // Reset stays enabled when pictures may be added or when all files hold the same
            // pictures.
            resetButton.setEnabled(canAdd || !state.hasMixedPictures());
            artworkButton.setEnabled(canAdd);
            // Remove-tags is available only when the session is not pinned.
            removeTagsButton.setEnabled(!pinned);
        }
    }

    void updateSharedPictures(MultiEditSession state) {
        int sharedCount = state.getSharedPictures().size();
        int partialCount = state.getMixedPictureCount();
        // The pictures area stays shown while a picture is loading, even with nothing shared.
        boolean visible = sharedCount + partialCount > 0 || isPictureLoading();
        setPicturesVisible(visible);
        if (partialCount > 0) {
            additionalPicturesText.setVisibility(View.VISIBLE);
            // The plural text depends on whether some pictures are in all files; both use
            // partialCount as the count.
            int stringRes = sharedCount > 0 ?
                    R.plurals.editor_label_other_shared_pictures :
                    R.plurals.editor_label_no_shared_pictures;
            String text = getResources().getQuantityString(stringRes,
                    partialCount, partialCount);
            additionalPicturesText.setText(text);
        } else {
            additionalPicturesText.setVisibility(View.GONE);
        }
        // The spacer is hidden only when at least one picture is shared and the session asks for
        // it; for example, 2 shared pictures with isSpaceHidden true hide it, while 0 shared
        // pictures keep it shown.
        spaceView.setVisibility(sharedCount > 0 && state.isSpaceHidden() ?
                View.GONE : View.VISIBLE);
    }
}
