/*
 * Shows a screen for picking a category before posting: onViewCreated colors the header and side
 * menu aqua, then starts GetCategoriesTask, handing it the fragment's view.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.tasks.GetCategoriesTask;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;

public class PostCategorySelectFragment extends Fragment{

    /**
     * Passed to GetCategoriesTask as its only argument.
     */
    private static final int POST = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_category_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls need getView(), which is non-null from this point on. The header is colored
        // before the category load starts.
        updateGraphics();
        loadCategories();
    }

    public void updateGraphics(){
        // The header gets aqua plus the shade Utils.darker gives at factor 0.9, and the side menu
        // is set to that same shade.
        int colActionBar = getResources().getColor(R.color.color_aqua);
        Theme.setHeaderColors(
                this.getActivity(),
                (RelativeLayout) this.getView().findViewById(R.id.header),
                Utils.getInstance(this.getActivity()).darker(colActionBar, 0.9f),
                colActionBar
        );

        ((MainActivity)this.getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(this.getActivity()).darker(colActionBar, 0.9f));
    }

    public void loadCategories(){
        GetCategoriesTask gct = new GetCategoriesTask(getActivity(), this.getView());
        gct.execute(new Integer[]{POST});
    }

}
