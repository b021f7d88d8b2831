/*
 * Base screen for activities with a navigation drawer. setupViews wires the toolbar, the drawer
 * list and its click handlers, takes the five cloud service objects from the application, and
 * builds the drawer toggle, which onPostCreate and onConfigurationChanged then keep in step.
 * onResume rebuilds the menu rows held by menuAdapter: the fixed local rows are kept, and the
 * cloud and other sections are regenerated from the current settings and connection state. A tap
 * on a row first goes through selectMenuItem, which for source rows stores a selected type in
 * settings and relaunches the activity, and then runs the row's own action. A long press on a
 * home-selectable row offers to store its type as the home type, using the settings and toolbar
 * fields of the parent class.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.equalizer.EqualizerActivity;
import jp.co.melvovo.android.localplayer.activity.settings.SettingsActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxnetService;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxService;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveService;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveService;
import jp.co.melvovo.android.localplayer.free.R;

import org.lucasr.twowayview.ItemClickSupport;

public abstract class NavigationActivity extends BaseActivity {
    static final String logTag = NavigationActivity.class.getSimpleName();

    /**
     * Also bound through the injector, but setupViews assigns it directly with findViewById, so it
     * is set even without injection.
     */
    @InjectView(R.id.drawer_layout)
    public DrawerLayout drawerLayout;

    private RecyclerView drawerListView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;

    /**
     * Created in setupViews; populateMenu edits its item list in place and so must run after
     * setupViews.
     */
    MenuAdapter menuAdapter;
    /**
     * Created by setupDrawer; onConfigurationChanged and onOptionsItemSelected also dereference
     * it.
     */
    ActionBarDrawerToggle drawerToggle;

    // クラウドサービス
    protected AmpacheService ampacheService;
    protected DropboxService dropboxService;
    protected GoogleDriveService googleDriveService;
    protected BoxnetService boxnetService;
    protected SkyDriveService skyDriveService;

    /**
     * This must run before onPostCreate, because it creates drawerToggle through setupDrawer().
     */
    @Override
    public void setupViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerListView = (RecyclerView) findViewById(R.id.drawerListView);

        layoutManager = new LinearLayoutManager(this);

        // RecyclerView にいろいろ設定
        drawerListView.setLayoutManager(layoutManager);
        // Fixed size lets the list skip measuring its own bounds when rows change; the drawer's
        // size comes from the layout, not the row count.
        drawerListView.setHasFixedSize(true);
        drawerListView.setLongClickable(true);

        // デバイダの設定
        itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        drawerListView.addItemDecoration(itemDecoration);

        // Rows are added later by populateMenu from onResume, not here.
        menuAdapter = new MenuAdapter(this);
        drawerListView.setAdapter(menuAdapter);

        ((TextView) findViewById(R.id.textSubLabel)).setText(
                getString(R.string.title_help_application_version,
                        getVersionName()));

        // toolbar comes from the parent class and must already be set when this runs, or these
        // calls fail.
        toolbar.setTitleTextColor(getResources().getColor(R.color.siro));
        setSupportActionBar(toolbar);

        // ItemClickSupport attaches tap and long-press listeners to the RecyclerView, which has no
        // per-row click listener of its own.
        ItemClickSupport drawerSelection = ItemClickSupport.addTo(drawerListView);
        drawerSelection.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                MenuAdapter.SideMenuItem item = menuAdapter.getMenuItems().get(position);
                // selectMenuItem runs first: for a source row it already calls restart, which
                // finishes this activity, and the row's action still runs afterwards. Header rows
                // carry a null action, hence the check.
                selectMenuItem(item);
                if (item.action != null) {
                    item.action.run();
                }
            }
        });
        drawerSelection.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
                // Final so the dialog listener below can read it.
                final MenuAdapter.SideMenuItem item = menuAdapter.getMenuItems().get(position);

                // Only home-selectable rows react; if the row is already the home type, the press
                // is still consumed but no dialog opens.
                if (item.homeSelectable) {
                    if (settings.getHomeType() != item.type) {
                        // A one-entry list, so the only index the listener acts on is 0.
                        final CharSequence[] items = {
                                getString(R.string.action_set_home),
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(NavigationActivity.this);
                        builder.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Only the home type changes; no restart happens, so the
                                    // current screen stays as it is.
                                    settings.setHomeType(item.type);
                                    Toast.makeText(NavigationActivity.this, getString(R.string.msg_set_home), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                        builder.create().show();
                    }
                    return true;
                }
                return false;
            }
        });
        // ViewCompat applies the elevation only where the platform supports it; on older versions
        // the call has no effect.
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));

        // Each service object comes from the application object; populateMenu queries one only
        // when the matching setting is enabled.
        MyApplication appstate = (MyApplication) getApplication();
        ampacheService = appstate.getAmpacheService();
        googleDriveService = appstate.getGoogleDriveService();
        boxnetService = appstate.getBoxnetService();
        dropboxService = appstate.getDropboxService();
        skyDriveService = appstate.getSkyDriveService();

        // setupDrawer needs drawerLayout and toolbar, both set above.
        setupDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Re-syncs the toggle once the activity's state is restored, so the icon matches whether
        // the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return, since the cloud settings may have changed meanwhile.
        populateMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update after rotation or other configuration changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the drawer icon; only other items fall through to the
        // settings check and then to the parent.
        if (!drawerToggle.onOptionsItemSelected(item)) {
            if (item.getItemId() == R.id.action_settings) {
                Intent intent = new Intent(this, SettingsActivity.class);
                // Request code 101 is the same one the drawer's settings rows use.
                startActivityForResult(intent, 101);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setupDrawer() {
        // setup drawer
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                drawerLayout, /* DrawerLayout object */
                toolbar,  /* nav drawer image to replace 'Up' caret */
                R.string.msg_drawer_open, /* "open drawer" description for accessibility */
                R.string.msg_drawer_close /* "close drawer" description for accessibility */
        ) {
            // No super call is made, so these two overrides only swap the navigation icon: a
            // drawer glyph when closed, a back arrow when open.
            @Override
            public void onDrawerClosed(View drawerView) {
                toolbar.setNavigationIcon(R.drawable.ic_drawer);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                toolbar.setNavigationIcon(R.drawable.ic_action_back_l);
            }
        };
        // Syncs the icon with the drawer's current state right away.
        drawerToggle.syncState();
        // Registering the toggle as the listener is what makes the open and closed overrides above
        // fire.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    private void populateMenu() {

        // The fixed local section is built only on the first call; later calls reuse those six
        // rows.
        if (menuAdapter.getMenuItems().size() == 0) {
            // A header row: no icon, -1 as its number, not home-selectable and no action, which is
            // why onItemClick checks the action for null.
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.drawer_listview_local_header, 0, -1, false, null));
            // The number passed for sdcard, playlist and cached equals the type selectMenuItem
            // stores when that label is tapped; the same holds for the cloud rows below.
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_sdcard, R.drawable.ic_action_folder, 0, true,
                            new Runnable() {

                                @Override
                                public void run() {
                                }
                            }
                    )
            );
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_playlist, R.drawable.ic_action_playlist, 1, false,
                            new Runnable() {

                                @Override
                                public void run() {
                                }
                            }
                    )
            );
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_cached, R.drawable.ic_action_cached, 2, true,
                            new Runnable() {

                                @Override
                                public void run() {
                                }
                            }
                    )
            );
            // Bookmark has no branch in selectMenuItem, so a tap only runs this action, which
            // opens SubMainActivity with the fragment name extra set to the bookmark value.
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_bookmark, R.drawable.ic_action_bookmark, 3, false,
                            new Runnable() {

                                @Override
                                public void run() {
                                    startActivity(new Intent(NavigationActivity.this, SubMainActivity.class)
                                            .putExtra("fragment.name", "fragment.name.bookmark"));
                                }
                            }
                    )
            );
            // Works like bookmark, opening the same activity with the tasklist fragment name.
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_tasklist, R.drawable.ic_action_download, 9, false,
                            new Runnable() {

                                @Override
                                public void run() {
                                    startActivity(new Intent(NavigationActivity.this, SubMainActivity.class)
                                            .putExtra("fragment.name", "fragment.name.tasklist"));
                                }
                            }
                    )
            );

        }
        // The local header plus five local entries plus this header makes 7. On a
        // later call, the list already holds this header at index 6, so the trim below drops the
        // new one along with the old cloud and other rows.
        menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.drawer_listview_cloud_header, 0, -1, false, null));

        // keep only the local entries and the first cloud header; the rest is rebuilt below
        while (menuAdapter.getMenuItems().size() > 7) {
            // Removing from the end leaves indices 0 to 6 untouched.
            menuAdapter.getMenuItems().remove(menuAdapter.getMenuItems().size() - 1);
        }

        // Each cloud row needs both the setting enabled and a live connection; && skips
        // isConnected when the setting is off. Rows are appended as Google Drive, Dropbox, Box,
        // Ampache, SkyDrive, not in the order of their numbers 7, 6, 5, 4, 8.
        if (settings.isGoogleDriveEnabled() && googleDriveService.isConnected(this)) {
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_googledrive, R.drawable.ic_action_cloud, 7, true,
                            new Runnable() {
                                @Override
                                public void run() {
                                }
                            }
                    )
            );
        }

        if (settings.isDropboxEnabled() && dropboxService.isConnected(this)) {
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_dropbox, R.drawable.ic_action_cloud, 6, true,
                            new Runnable() {

                                @Override
                                public void run() {
                                }
                            }
                    )
            );
        }
        if (settings.isBoxnetEnabled() && boxnetService.isConnected(this)) {
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_boxnet, R.drawable.ic_action_cloud, 5, true,
                            new Runnable() {

                                @Override
                                public void run() {
                                }
                            }
                    )
            );
        }
        if (settings.isAmpacheEnabled() && ampacheService.isConnected(this)) {
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_ampache, R.drawable.ic_action_cloud, 4, true,
                            new Runnable() {

                                @Override
                                public void run() {
                                }
                            }
                    )
            );
        }
        if (settings.isSkyDriveEnabled() && skyDriveService.isConnected(this)) {
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_skydrive, R.drawable.ic_action_cloud, 8, true,
                            new Runnable() {

                                @Override
                                public void run() {
                                }
                            }
                    )
            );
        }

        // Size 7 here means none of the five cloud checks added a row, so a placeholder leading to
        // the settings screen is shown instead. Example: only Dropbox connected gives size 8 and
        // no placeholder.
        if (menuAdapter.getMenuItems().size() == 7) {
            menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_drawer_no_connected_cloud_services, R.drawable.ic_action_cloud, -2, false,
                            new Runnable() {

                                @Override
                                public void run() {
                                    Intent intent = new Intent(NavigationActivity.this,
                                            SettingsActivity.class);
                                    intent.putExtra(SettingsActivity.EXTRA_TYPE,
                                            SettingsActivity.VALUE_SETTING);
                                    startActivityForResult(intent, 101);
                                }
                            }
                    )
            );
        }
        // The other section is appended on every call after the cloud rows and is dropped again by
        // the trim on the next call.
        menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.drawer_listview_other_header, 0, -1, false, null));
        // The value -2 is shared by the placeholder and these two rows, none of which
        // selectMenuItem matches, so they act only through their Runnable.
        menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.title_activity_equalizer, R.drawable.ic_action_equalizer, -2, false,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Below API level 9 the equalizer row does nothing when tapped.
                                if (Build.VERSION.SDK_INT >= 9) {
                                    Intent intent = new Intent(NavigationActivity.this,
                                            EqualizerActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                )
        );
        menuAdapter.getMenuItems().add(menuAdapter.createMenuItem().create(R.string.label_select_config, R.drawable.ic_action_settings, -2, false,
                        new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent(NavigationActivity.this,
                                        SettingsActivity.class);
                                intent.putExtra(SettingsActivity.EXTRA_TYPE,
                                        SettingsActivity.VALUE_SETTING);
                                startActivityForResult(intent, 101);
                            }
                        }
                )
        );

        // The list was edited through getMenuItems() with no per-change notification, so one full
        // refresh is signalled here.
        menuAdapter.notifyDataSetChanged();
    }

    public void selectMenuItem(MenuAdapter.SideMenuItem item) {
        // Matching compares the row's string form with each label, so it depends on
        // item.toString() giving the shown title; a title that matches no label, such as bookmark
        // or a header, leaves settings and the activity unchanged.
        String title = item.toString();
        if (getString(R.string.label_select_sdcard).equals(title)) {
            settings.setSelectedType(0);
            // restart relaunches this activity after the new type is stored.
            restart();
        } else if (getString(R.string.label_select_playlist).equals(title)) {
            settings.setSelectedType(1);
            restart();
        } else if (getString(R.string.label_select_cached).equals(title)) {
            settings.setSelectedType(2);
            restart();
        } else if (getString(R.string.label_select_ampache).equals(title)) {
            settings.setSelectedType(4);
            restart();
        } else if (getString(R.string.label_select_dropbox).equals(title)) {
            settings.setSelectedType(6);
            restart();
        } else if (getString(R.string.label_select_boxnet).equals(title)) {
            settings.setSelectedType(5);
            restart();
        } else if (getString(R.string.label_select_googledrive).equals(title)) {
            settings.setSelectedType(7);
            restart();
        } else if (getString(R.string.label_select_skydrive).equals(title)) {
            settings.setSelectedType(8);
            restart();
        }
    }


    private String getVersionName() {
        // Falls back to 1.0 when the package cannot be found; the empty catch keeps that default.
        String version = "1.0";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (NameNotFoundException e) {
        }

        return version;
    }

    public void restart() {
        // The same launch intent is reused, so any extras it carried reach the new instance;
        // finish comes first, then the fresh start.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
