package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.Collection;
import java.util.List;

/**
 * Callback family of the SDK calls. Every handler is told about failures through onError; the
 * nested handlers add the outcomes of their own call.
 */
public interface IRalnevanHttpResponseHandler {

    void onError(Error error);

    /**
     * Outcome of a login or registration: the logged-in user, or the user cancelled.
     */
    public interface OnLoginResponseHandler extends IRalnevanHttpResponseHandler {
        void onComplete(User user);

        void onCancel();
    }

    /**
     * Outcome of authorizing a request token: the verifier.
     */
    public interface OnAuthorizeTokenResponseHandler extends IRalnevanHttpResponseHandler {
        void onComplete(String verifier);
    }

    /**
     * Failures of the balance button.
     */
    public interface OnShowBalanceButtonResponseHandler extends IRalnevanHttpResponseHandler {
    }

    /**
     * Outcome of the friend picker: the ids of the picked friends, of the friends an invite went
     * to, or the picker was dismissed.
     */
    public interface OnFriendPickerResponseHandler extends IRalnevanHttpResponseHandler {
        void onPicked(List<String> userIds);

        void onInviteSent(List<String> userIds);

        void onDismiss();
    }

    /**
     * A dialog was dismissed.
     */
    public interface OnDialogResponseHandler extends IRalnevanHttpResponseHandler {
        void onDismiss();
    }

    /**
     * The profile screen was dismissed.
     */
    public interface OnOpenUserProfileResponseHandler extends IRalnevanHttpResponseHandler {
        void onDismiss();
    }

    /**
     * Handlers of internal calls.
     */
    public static final class __private {

        private __private() {
        }

        /**
         * The current user was linked.
         */
        public interface OnLinkUserResponseHandler extends IRalnevanHttpResponseHandler {
            void onComplete();
        }

        /**
         * The email address can be used.
         */
        public interface OnValidateEmailResponseHandler extends IRalnevanHttpResponseHandler {
            void onValid();
        }

        /**
         * The gamer tag can be used, or it is taken and other names are suggested.
         */
        public interface OnValidateGamerTagResponseHandler extends IRalnevanHttpResponseHandler {
            void onValid();

            void onNameTaken(Collection<String> suggestions);
        }
    }
}
