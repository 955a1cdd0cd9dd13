/*
 * Builds the settings screen. Most rows open another activity; the others toggle vibration, switch
 * to offline mode, play help videos on YouTube, or submit an invitation code or an email address
 * for verification. The vibrate preference is read from and written to SharedData through a
 * Switch, which tapping the whole row can also toggle. The two input dialogs send their text to
 * ServiceHelper and show a ProgressDialog while the request runs. isAlive is set in onCreateView
 * and cleared in onDestroy, and the network callbacks check it before showing a toast or error, so
 * they do not touch a destroyed fragment.
 */
package co.weldevia.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.weldevia.ErrorHandler;
import co.weldevia.R;
import co.weldevia.activity.IntroActivity;
import co.weldevia.activity.ManageMembershipActivity;
import co.weldevia.activity.PaymentActivity;
import co.weldevia.activity.SetPasswordActivity;
import co.weldevia.activity.SplashActivity;
import co.weldevia.data.SharedData;
import co.weldevia.service.ServiceHelper;
import co.weldevia.utility.tools.GeneralHelper;
import co.weldevia.utility.tools.IAlertInputResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingFragment extends BaseFragment {
    /**
     * True from onCreateView until onDestroy; read by the ServiceHelper callbacks, which may run
     * after the fragment is gone.
     */
    private boolean isAlive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        isAlive = true;

        view.findViewById(R.id.settingFragment_paymentContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PaymentActivity.class));
            }
        });

        view.findViewById(R.id.settingFragment_membershipPlanContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManageMembershipActivity.class));
            }
        });

        view.findViewById(R.id.settingFragment_setPasswordContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SetPasswordActivity.createIntent(getActivity()));
            }
        });

        final Switch aSwitch = (Switch) view.findViewById(R.id.settingFragment_switch);
        // The stored value is applied before the listener is attached, so restoring it does not
        // write back to SharedData.
        aSwitch.setChecked(SharedData.canVibrate());
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change is saved at once, whether it comes from tapping the switch or its
                // row.
                SharedData.setAllowVibrate(isChecked);
            }
        });
        view.findViewById(R.id.settingFragment_vibrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the switch here fires its change listener, which saves the new value,
                // so the row and the switch stay in step.
                aSwitch.setChecked(!aSwitch.isChecked());
            }
        });

        view.findViewById(R.id.settingFragment_offlineMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before SplashActivity starts. CLEAR_TOP removes the activities
                // above an existing splash instance in the task, and finishing the host activity
                // keeps the user from returning to it with Back.
                SharedData.setOfflineMode(true);
                startActivity(new Intent(getActivity(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                getActivity().finish();
            }
        });

        view.findViewById(R.id.settingFragment_helpPlanContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntroActivity.createIntentForHelp(getActivity()));
            }
        });

        view.findViewById(R.id.settingFragment_video1Container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each video row reads its link from a string resource and starts the intent that
                // GeneralHelper builds for it.
                startActivity(GeneralHelper.getYouTubeIntent(getActivity().getString(R.string.howToSetupYourWeldeVia_youtubeLink)));
            }
        });

        view.findViewById(R.id.settingFragment_video2Container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(GeneralHelper.getYouTubeIntent(getActivity().getString(R.string.howToUnlockWithCode_youtubeLink)));
            }
        });

        view.findViewById(R.id.settingFragment_activationContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivationDialog();
            }
        });

        view.findViewById(R.id.settingFragment_emailVerificationContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailVerificationDialog();
            }
        });

        ((TextView) view.findViewById(R.id.settingFragment_version)).setText(getString(R.string.version_x, "1.4.5"));

        return view;
    }

    private void showActivationDialog() {

        GeneralHelper.showInputAlert(getActivity(), getString(R.string.invitation), getString(R.string.enter_your_invitation_code), new IAlertInputResponse() {
            @Override
            public void ok(String inputText) {
                // The dialog is created only after the user confirms the input, and both callbacks
                // dismiss it whether or not the fragment is still alive.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                ServiceHelper.getInvitation(inputText, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        progressDialog.dismiss();

                        // Only the user-facing message is skipped once the fragment is destroyed;
                        // the dialog above is dismissed either way.
                        if (isAlive) {
                            Toast.makeText(getActivity(), R.string.invitation_code_is_valid, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressDialog.dismiss();
                        if (isAlive)
                            ErrorHandler.showError(getActivity(), error);
                    }
                });
            }

            @Override
            public void cancel() {

            }
        });
    }

    private void showEmailVerificationDialog() {

        GeneralHelper.showInputAlert(getActivity(), getString(R.string.verification), getString(R.string.enter_your_email_address), new IAlertInputResponse() {
            @Override
            public void ok(String inputText) {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                // Same flow as the invitation dialog. The entered text is passed as typed, with no
                // local pattern check like the one in ProfileFragment, so the service response
                // alone decides success or error.
                ServiceHelper.requestVerification(inputText, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        progressDialog.dismiss();

                        if (isAlive) {
                            Toast.makeText(getActivity(), R.string.successful, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressDialog.dismiss();
                        if (isAlive)
                            ErrorHandler.showError(getActivity(), error);
                    }
                });
            }

            @Override
            public void cancel() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared after the superclass call; any ServiceHelper callback that arrives later skips
        // its toast or error dialog.
        isAlive = false;
    }
}
