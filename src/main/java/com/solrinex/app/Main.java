/*
 * Main activity that hosts the app's screens and side menu. onCreate registers this activity with
 * App, applies the theme, builds the toolbar, and then branches on Seller.isRechargeType().
 * Recharge sellers get no drawer and open on the reports fragment. Other sellers get a navigation
 * drawer whose menu buildMenu fills with one of two item sets, chosen by configMode. Drawer clicks
 * go through dispatchMenuItem to handleMenuItem. Scanner results return to onActivityResult and
 * are routed by the static pendingScanAction. The single appReceiver handles both the Bluetooth
 * system broadcasts and the local close-app broadcast, and onDestroy unregisters it from both.
 */
package com.solrinex.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.App;
import app.core.Dialogs;
import app.core.DialogHelper;
import app.core.LocationService;
import app.core.Navigator;
import app.core.PermissionHelper;
import app.core.Strings;
import app.core.Theme;
import app.lottery.combinations.LotteryRegistry;
import app.lottery.combinations.TicketActions;
import app.model.Company;
import app.model.Seller;
import app.settings.http.ApkUpdater;
import app.ticket.TicketCancel;
import app.ticket.TicketCombine;
import app.ticket.TicketCopy;
import app.ticket.TicketPay;
import app.ticket.print.BluetoothPrinter;
import app.ticket.print.PrinterManager;
import app.util.Dimens;
import app.util.LogUtils;

import com.mikepenz.iconics.IconicsDrawable;

import com.fmlottery.app.R;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solrinex.app.activity.IconPickerActivity;
import com.solrinex.app.activity.LoginActivity;
import com.solrinex.app.helper.AppLifecycleObserver;
import com.solrinex.app.helper.printer.BluetoothActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.foundation_icons_typeface_library.FoundationIcons;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikhaellopez.circularimageview.CircularImageView;

import org.json.JSONObject;

/**
 * The static fields below are reassigned each time a Main is created, so they always refer to the
 * most recently created instance.
 */
public class Main extends AppCompatActivity {

  //vista de la cuenta (image y logo sousuario)
  public  static View navHeader;
  public static Menu sideMenu;

  /**
   * Assigned from getSupportFragmentManager in every onCreate.
   */
  public  static FragmentManager fragmentManager;
  /**
   * When true, the next onCreate skips applyLoginData; onCreate sets it back to false at its end,
   * so a single true value affects only one creation.
   */
  public  static boolean skipLoginCheck;
  public  static String transactionDataKey = "transaction_data";

  /**
   * Action of the local broadcast that makes appReceiver call App.killApp; only the
   * LocalBroadcastManager registration listens for it.
   */
  public static final String CLOSE_APP_ACTION = "close_app";

  public Toolbar toolbar;
  public DrawerLayout drawerLayout;
  public NavigationView navigationView;
  public ActionBar actionBar;
  public LocalBroadcastManager broadcastManager;

  /**
   * Selects which item set buildMenu produces and which switch handleMenuItem uses. It starts
   * false and only the account-button click can first make it true, so whenever it is true,
   * accountView has already been stored.
   */
  public boolean configMode = false;
  /**
   * Account button view saved on its click and later handed to Dimens.toggleConfigView by
   * onDrawerOpened and onBackPressed.
   */
  public View accountView;

  /**
   * Equal to the ZXing integrator's request code, so scanner results land in the first case of
   * onActivityResult.
   */
  public static final int SCAN_REQUEST_CODE = IntentIntegrator.REQUEST_CODE;
  /**
   * These three values are compared only against pendingScanAction in this class, never against
   * the request code.
   */
  public static final int PAY_SCAN_CODE = 10101;
  public static final int CANCEL_SCAN_CODE = 10102;
  public static final int COPY_SCAN_CODE = 10103;
  /**
   * Read when a scan result arrives to choose between cancel, pay and copy. The default 0 matches
   * none of them, so a scan with no action set is dropped once its null check passes. It is not
   * cleared after use, so it keeps its value for later scans.
   */
  public static int pendingScanAction=0;
  // resultados de esta solicitud solo se pasan a super.onActivityResult
  public static final int IGNORED_REQUEST_CODE = 11000;

  /**
   * One receiver instance is registered twice: with the system for Bluetooth actions in
   * registerBluetoothReceiver, and with LocalBroadcastManager for CLOSE_APP_ACTION in
   * registerCloseReceiver.
   */
  public final BroadcastReceiver appReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Only the final ON and OFF states are acted on; intermediate states such as turning on or
        // turning off fall through with no effect.
        if (state == BluetoothAdapter.STATE_ON) {
          // El Bluetooth se ha encendido
          PrinterManager.release();
        }
        else if (state == BluetoothAdapter.STATE_OFF) {
          // El Bluetooth se ha apagado
          PrinterManager.reset();
        }
      }
      else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
        // Inicia el escaneo de Bluetooth
      }
      else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        // Finaliza el escaneo de Bluetooth
      }
      else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Se ha encontrado un dispositivo Bluetooth
      }
      else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        // emparejamiento
      }
      else if (intent.getAction().equals(CLOSE_APP_ACTION)) {
        App.killApp();
      }
    }
  };

  /**
   * Stores broadcastManager in a field, because onDestroy needs the same manager to unregister
   * appReceiver.
   */
  private void registerCloseReceiver() {
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter closeFilter = new IntentFilter();
    closeFilter.addAction(CLOSE_APP_ACTION);
    broadcastManager.registerReceiver(appReceiver, closeFilter);
  }

  public static LocationService locationService;
  /**
   * When requestLocationPermission returns true, this returns early without creating a
   * LocationService. The GPS dialog is shown only when no location provider is available and the
   * seller has GPS enabled.
   */
  private void initLocationService() {
    if(PermissionHelper.requestLocationPermission()) return;

    locationService = new LocationService(this);
    if(!locationService.hasLocationProvider() && Seller.isGpsEnabled()) locationService.showGpsDialog();
  }

  /**
   * Must run after setupToolbar, because the drawer toggle is bound to the toolbar field.
   */
  private void setupDrawer() {
    navigationView = this.findViewById(R.id.nav_view);
    drawerLayout = this.findViewById(R.id.drawer_layout);

    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
        this,
        drawerLayout,
        toolbar,
        R.string.navigation_drawer_open,
        R.string.navigation_drawer_close) {
      @Override
      public void onDrawerClosed(View view) {
        // Badges are refreshed every time the drawer closes.
        refreshBadges(Main.this);
        super.onDrawerClosed(view);
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        // Opening the drawer while config mode is still active toggles the stored account view,
        // adopts the boolean it returns as the new mode, and rebuilds the menu to match.
        if(isConfigMode(Main.this)) {
          setConfigMode(Main.this, Dimens.toggleConfigView(getAccountView(Main.this)));
          rebuildMenu(Main.this);
        }
        super.onDrawerOpened(drawerView);
      }
    };

    drawerLayout.setDrawerListener(drawerToggle);
    // Syncs the toolbar's drawer indicator with the drawer's current open or closed state.
    drawerToggle.syncState();
    navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
      @Override
      public boolean onNavigationItemSelected(MenuItem menuItem) {
        dispatchMenuItem(Main.this, menuItem);
        // Returning true marks the item as handled and selected.
        return true;
      }
    });


    // Has to come after navigationView is assigned, since buildMenu reads its menu.
    buildMenu();


    // Kept in a static field so the update methods can reach the header's avatar, name and
    // background views.
    navHeader = navigationView.getHeaderView(0);
    navHeader.findViewById(R.id.bt_account).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The clicked view is stored first, because onDrawerOpened and onBackPressed later read it
        // through toggleConfigView.
        setAccountView(Main.this, view);
        setConfigMode(Main.this, Dimens.toggleConfigView(view));
        rebuildMenu(Main.this);
      }
    });
  }

  /**
   * Registers appReceiver for Bluetooth power, discovery, found-device and bonding broadcasts,
   * then has PrinterManager create its printer.
   */
  private void registerBluetoothReceiver() {
    IntentFilter btFilter = new IntentFilter();
    btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    btFilter.addAction(BluetoothDevice.ACTION_FOUND);
    btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    btFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    registerReceiver(appReceiver, btFilter);
    PrinterManager.createPrinter();
  }

  private void setupToolbar() {
    toolbar = findViewById(R.id.toolbar);
    toolbar.setBackgroundColor(Theme.getBackgroundTint());
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    // Recharge sellers have no drawer, so the home/up button is disabled for them.
    boolean homeEnabled = !Seller.isRechargeType();
    actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
    actionBar.setHomeButtonEnabled(homeEnabled);
    Dimens.applyStatusBar(this, Theme.getThemeColorRes());
  }

  /**
   * Clears the menu and then either adds the config items in code or inflates the normal XML menu.
   * Config items use their string resource id as the item id, which is exactly what the config
   * branch of handleMenuItem switches on. Six items go in group 1 and five in group 2.
   */
  private void buildMenu() {
    final Menu menu = this.navigationView.getMenu();
    menu.clear();

    if(configMode) {
      menu.add(
          1,
          R.string.config_menu_printer,
          100,
          Strings.getStringById(R.string.config_menu_printer)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_print));

      menu.add(
          1,
          R.string.config_menu_update,
          100,
          Strings.getStringById(R.string.config_menu_update)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_get_app));

      menu.add(
          1,
          R.string.config_menu_cambio_clave,
          100,
          Strings.getStringById(R.string.config_menu_cambio_clave)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_vpn_key));

      menu.add(
          1,
          R.string.config_menu_ticket,
          100,
          Strings.getStringById(R.string.config_menu_ticket)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_receipt));

      menu.add(
          1,
          R.string.config_menu_jugadas,
          100,
          Strings.getStringById(R.string.config_menu_jugadas)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_settings));

      menu.add(
          1,
          R.string.config_menu_cobrador,
          100,
          Strings.getStringById(R.string.config_menu_cobrador)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_account_balance_wallet));

      menu.add(
          2,
          R.string.config_menu_pic,
          100,
          Strings.getStringById(R.string.config_menu_pic)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_account_circle));

      menu.add(
          2,
          R.string.config_menu_bg,
          100,
          Strings.getStringById(R.string.config_menu_bg)).setIcon
          (new IconicsDrawable(App.getActivity(), FoundationIcons.Icon.fou_photo));

      menu.add(
          2,
          R.string.config_menu_theme,
          100,
          Strings.getStringById(R.string.config_menu_theme)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_color_lens));

      menu.add(
          2,
          R.string.config_menu_cambio_appicon,
          100,
          Strings.getStringById(R.string.config_menu_cambio_appicon)).setIcon
          (new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_puzzle_piece));

      menu.add(
          2,
          R.string.str_contactos,
          100,
          Strings.getStringById(R.string.str_contactos)).setIcon
          (new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_perm_contact_calendar));
    }
    else {
      // Every id passed to findItem below must exist in menu_navigation_drawer, because findItem
      // returns null for an absent id and the setIcon call would then throw.
      navigationView.inflateMenu(R.menu.menu_navigation_drawer);
      // Only the sell item gets a dark gray icon; the tickets icon keeps its default color, and
      // the rest are white.
      menu.findItem(R.id.menu_vender).setIcon(new IconicsDrawable(App.getActivity(), FoundationIcons.Icon.fou_dollar).colorRes(R.color.dark_gray));
      menu.findItem(R.id.menu_copiar).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_file).colorRes(R.color.white));
      menu.findItem(R.id.menu_anular).setIcon(new IconicsDrawable(App.getActivity(), FoundationIcons.Icon.fou_page_delete).colorRes(R.color.white));

      menu.findItem(R.id.menu_pagar).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_money_bill).colorRes(R.color.white));
      menu.findItem(R.id.menu_combinar).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_random).colorRes(R.color.white));

      menu.findItem(R.id.menu_recargas).setIcon(new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_credit_card).colorRes(R.color.white));

      menu.findItem(R.id.menu_tickets).setIcon(new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_receipt));
      menu.findItem(R.id.menu_sorteos).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_star).colorRes(R.color.white));
      menu.findItem(R.id.menu_reportes).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_calendar_check).colorRes(R.color.white));
      menu.findItem(R.id.menu_cuadre).setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_calendar_alt).colorRes(R.color.white));

      menu.findItem(R.id.menu_notificaciones).setIcon(new IconicsDrawable(App.getActivity(), FoundationIcons.Icon.fou_megaphone).colorRes(R.color.white));
      menu.findItem(R.id.menu_contactos).setIcon(new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_perm_contact_calendar).colorRes(R.color.white));
      menu.findItem(R.id.menu_exit).setIcon(new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_exit_to_app).colorRes(R.color.white));
      menu.findItem(R.id.menu_info).setIcon(new IconicsDrawable(App.getActivity(), GoogleMaterial.Icon.gmd_info).colorRes(R.color.white));

      // The recharge and combine items depend on flags that applyLoginData loads, which is why
      // applyLoginData rebuilds the menu after loading.
      if(!Seller.isRechargesEnabled()) menu.findItem(R.id.menu_recargas).setVisible(false);
      if(!Company.isMixEnabled()) menu.findItem(R.id.menu_combinar).setVisible(false);

      updateMenuBadges();
    }
  }

  /**
   * Each of the three items used here needs an action view containing a view with id text. The
   * sell badge is cleared; the pay and tickets badges are filled and colored but then set to GONE,
   * so they do not show.
   */
  private void updateMenuBadges() {
    // The config menu has none of these items, so the lookups below would return null.
    if(configMode) return; // en config mode no hay acciones con badges
    final Resources resources = this.getResources();
    final Menu menu = this.navigationView.getMenu();
    TextView textView;

    textView = menu.findItem(R.id.menu_vender).getActionView().findViewById(R.id.text);
    textView.setText("");

    textView = menu.findItem(R.id.menu_pagar).getActionView().findViewById(R.id.text);
    textView.setText("3 pendientes");
    textView.setBackgroundColor(resources.getColor(R.color.colorPrimaryLight));
    textView.setVisibility(View.GONE);

    textView = menu.findItem(R.id.menu_tickets).getActionView().findViewById(R.id.text);
    textView.setText("51 ganadores");
    textView.setBackgroundColor(resources.getColor(R.color.green_500));
    textView.setVisibility(View.GONE);
  }

  private void setupExtras() {}

  /**
   * When no login data is available, nothing is loaded and the menu is left as it is.
   */
  private void applyLoginData() {
    final JSONObject loginData = LoginActivity.getLoginData();
    if(loginData == null) return;

    // Company and Seller are loaded before buildMenu runs, because buildMenu reads
    // Seller.isRechargesEnabled and Company.isMixEnabled.
    App.scheduleDelayedCheck();
    Company.loadFromJson(loginData);
    Seller.initFromJson(loginData);
    LotteryRegistry.loadLotteries(loginData);

    // navigationView is set only by setupDrawer, so recharge sellers have no menu to rebuild.
    if(navigationView != null) buildMenu();
  }

  /**
   * These static helpers take the activity explicitly, so the drawer's anonymous listeners can
   * read and write its private state. The setters return the value they store, which lets a caller
   * use the result directly.
   */
  public static View setAccountView(Main activity, View view) {
    activity.accountView = view;
    return view;
  }

  public static void refreshBadges(Main activity) {
    activity.updateMenuBadges();
  }

  public static void dispatchMenuItem(Main activity, MenuItem item) {
    activity.handleMenuItem(item);
  }

  public static boolean setConfigMode(Main activity, boolean configMode) {
    activity.configMode = configMode;
    return configMode;
  }

  public static boolean isConfigMode(Main activity) {
    return activity.configMode;
  }

  public static View getAccountView(Main activity) {
    return activity.accountView;
  }

  public static void rebuildMenu(Main activity) {
    activity.buildMenu();
  }

  /**
   * In normal mode the drawer closes first and the switch matches XML menu ids. In config mode the
   * drawer stays open and the switch matches the string resource ids that buildMenu gave the
   * config items. Unknown ids fall to default and do nothing.
   */
  private void handleMenuItem(MenuItem item) {
    if(!this.configMode) {
      drawerLayout.closeDrawers();

      switch (item.getItemId()) {
        case R.id.menu_balance:                 LogUtils.logTrace("ES BALANCE");                Navigator.showMainFragment(); break;
        case R.id.menu_cuadre:                  LogUtils.logTrace("ES CUADRE");                 Navigator.showSalesFragment(); break;
        case R.id.menu_recargas:                                                                Navigator.showReportsFragment(); break;

        case R.id.menu_vender:                                                                  Navigator.goHomeByRole(); break;
        case R.id.menu_copiar:                                                                  TicketCopy.chooseCopySource(); break;
        case R.id.menu_anular:                                                                  TicketCancel.showCancelOptions(); break;
        case R.id.menu_pagar:                                                                   TicketPay.choosePayMethod(); break;
        case R.id.menu_combinar:                                                                TicketCombine.beginCombine(); break;

        case R.id.menu_tickets:                                                                 Navigator.showTicketsFragment(); break;
        case R.id.menu_sorteos:           Navigator.showSettingsFragment(); break;
        case R.id.menu_reportes:        Navigator.showReportFragment(); break;

        case R.id.menu_notificaciones:          Dialogs.showNotifyOptions(); break;
        case R.id.menu_contactos:
          Navigator.goContacts(); break;
        case R.id.menu_info:                    Dialogs.showAbout(); break;
        case R.id.menu_exit:                    Dialogs.confirmExit(); break;

        default: break;
      }
    }
    else {
      switch(item.getItemId()) {
        case R.string.config_menu_pic:              DialogHelper.showAvatarDialog(); break;
        case R.string.config_menu_bg:               DialogHelper.showBackgroundDialog(); break;

        case R.string.config_menu_update:           ApkUpdater.connectToServer(); break;
        case R.string.config_menu_printer:          PrinterManager.printTest(); break;
        case R.string.config_menu_cambio_clave:     Dialogs.showChangePassword(); break;
        case R.string.config_menu_ticket:           Navigator.goConfigTicket(); break;
        case R.string.config_menu_jugadas:          Navigator.goSettings(); break;
        case R.string.config_menu_cobrador:         Navigator.goCobrador(); break;
        case R.string.config_menu_cambio_appicon:   IconPickerActivity.launch(); break;

        case R.string.config_menu_theme:            Theme.showPalette(); break;
        case R.string.str_contactos:                Navigator.goContacts(); break;
        default: break;
      }
    }
  }

  /**
   * Handles scanner results and printer selection; every request code, including these two, is
   * then passed on to super.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SCAN_REQUEST_CODE: {
        // contiene el resultado de IntentIntegrator.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // getContents is null when the scan was cancelled, and that case shows the cancelled toast
        // instead of running any action.
        String barCode = scanResult.getContents();
        if(barCode == null) DialogHelper.showOrangeToast(Strings.getStringById(R.string.scanner_canceled));
        else {
          // For example, if pendingScanAction is PAY_SCAN_CODE, the scanned code goes to
          // TicketActions.payBarcode.
          if (pendingScanAction == CANCEL_SCAN_CODE) TicketActions.cancelBarcode(barCode);
          else if (pendingScanAction == PAY_SCAN_CODE) TicketActions.payBarcode(barCode);
          else if (pendingScanAction == COPY_SCAN_CODE) TicketCopy.showCopyOptions(barCode);
        }
        break;
      }
      // Only RESULT_OK registers a printer: the MAC address comes from the extra that
      // BluetoothActivity sets.
      case BluetoothPrinter.REQUEST_CHOOSE_PRINTER:{
        // impresora elegida en BluetoothActivity
        if (resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            String mac = extras.getString(BluetoothActivity.EXTRA_DEVICE_ADDRESS);
            App.registerPrinter(mac);
        }
      }
    }
    // Runs for every request code, so the base class still receives results it handles.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Recharge sellers have no drawer, so back is ignored for them. With the drawer open, back
   * either leaves config mode by toggling the account view and rebuilding the menu, or simply
   * closes the drawer. With the drawer closed, back returns home only from the tickets, sorteos or
   * cuadre sessions; super is never called, so back never finishes this activity.
   */
  @Override
  public void onBackPressed() {
    LogUtils.logTrace("Main.onBackPressed()");
    if(Seller.isRechargeType()) return;

    if(drawerLayout.isDrawerOpen(GravityCompat.START)) { // si el panel esta abierto
      if(this.configMode) { // si estamos en caundo de configuracion
        this.configMode = Dimens.toggleConfigView(this.accountView);
        buildMenu();
      }
      else drawerLayout.closeDrawers(); // cierra panel
    }
    else
      if (App.isSessionId("tickets") || App.isSessionId("sorteos") || App.isSessionId("cuadre") )
        Navigator.goHomeByRole();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();
    androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);

    // A builder with no detections enabled produces a VM policy that checks nothing, and it
    // replaces any VM policy set earlier in the process.
    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());

    App.setMainActivity(this);
    App.setActivity(this);
    App.setContext(this.getApplicationContext());
    // Starting at "none" means onBackPressed matches none of its session ids until navigation sets
    // one.
    App.setSessionId("none");

    // The style is applied before setContentView so the inflated layout picks it up.
    this.getTheme().applyStyle(Theme.getThemeStyle(), true);
    this.setContentView(R.layout.activity_main);

    fragmentManager = getSupportFragmentManager();

    setupToolbar();
    registerCloseReceiver();
    initLocationService();

    // Recharge branch: no drawer is built, so navigationView and navHeader stay unset here, and
    // the screen opens on the reports fragment.
    if(Seller.isRechargeType()) {
      registerBluetoothReceiver();
      registerCloseReceiver();
      if(!skipLoginCheck) applyLoginData();
      Navigator.showReportsFragment();
    }
    else {
      // The drawer is set up before applyLoginData so its menu can be rebuilt with the loaded
      // flags. The header updates follow applyLoginData because they read the loaded Seller and
      // Company data.
      setupDrawer();
      if(!skipLoginCheck) applyLoginData();
      setupExtras();
      registerBluetoothReceiver();
      updateAvatar();
      updateCompanyName();
      updateUserName();
      updateBackground();
      Navigator.goHomeByRole();
    }
    // Reset so that only one creation is affected by a skip request.
    skipLoginCheck = false;
  }

  /**
   * Undoes both receiver registrations made in onCreate: one with the system and one with the
   * local broadcast manager.
   */
  @Override
  public void onDestroy() {
    if(locationService != null) this.locationService.stopUpdates();
    unregisterReceiver(appReceiver);
    broadcastManager.unregisterReceiver(appReceiver);
    super.onDestroy();
  }

  @Override
  public void onPause() {
    LogUtils.logDebug("Main.onPause()");
    super.onPause();
  }
  @Override
  public void onResume() {
    LogUtils.logDebug("Main.onResume()");
    super.onResume();
    // Each time this activity returns to the foreground, App's current activity is pointed back at
    // it.
    App.setActivity(this);
  }

  /**
   * Reads navigationView, so it applies only after setupDrawer has run, which is the non-recharge
   * path.
   */
  public void updateRecargasVisibility() {
    Menu menu = navigationView.getMenu();
    boolean recargasVisible = Seller.isRechargesEnabled();
    menu.findItem(R.id.menu_recargas).setVisible(recargasVisible);
  }

  /**
   * Uses navHeader directly; in onCreate it is called only on the path where setupDrawer has set
   * it.
   */
  public void updateBackground() {
    ImageView background = Main.navHeader.findViewById(R.id.background);
    background.setImageResource(Seller.getProfileBgResource());
  }

  /**
   * This method and the two after it do nothing when navHeader was never set, as on the recharge
   * path.
   */
  public void updateCompanyName() {
    if(navHeader != null) {
      TextView nameView = (TextView)Main.navHeader.findViewById(R.id.empresa);
      nameView.setText(Company.getName());
    }
  }
  public void updateAvatar() {
    if(navHeader != null) {
      CircularImageView avatar = Main.navHeader.findViewById(R.id.avatar);
      avatar.setImageBitmap(Seller.getAvatarBitmap());
    }
  }
  public void updateUserName() {
    if(navHeader != null) {
      TextView nameView = (TextView)Main.navHeader.findViewById(R.id.nombre);
      nameView.setText(Seller.getName());
    }
  }
}
