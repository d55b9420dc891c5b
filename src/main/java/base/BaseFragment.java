package base;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Fragment that keeps the context it is attached to.
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
