// Replacement for com.github.tbruyelle:rxpermissions, which no registry serves (see README): it asks
// the system through the host activity's result registry.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

public class RxPermissions {
    private final Fragment fragment;

    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(fragment.requireContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the system for the permissions and emits once whether all of them were granted. */
    public Observable<Boolean> request(String... permissions) {
        // Unlike the library, which answers already granted permissions itself and sends only the
        // rest to the system, this stub passes every permission to a new system request on each
        // subscription.
        return Observable.create(emitter -> {
            ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
            ActivityResultLauncher<String[]> request = fragment.requireActivity().getActivityResultRegistry()
                    .register("rxpermissions", new ActivityResultContracts.RequestMultiplePermissions(),
                            (Map<String, Boolean> granted) -> {
                                launcher[0].unregister();
                                boolean all = true;
                                for (String permission : permissions) {
                                    all &= Boolean.TRUE.equals(granted.get(permission));
                                }
                                emitter.onNext(all);
                                emitter.onComplete();
                            });
            launcher[0] = request;
            request.launch(permissions);
        });
    }
}
