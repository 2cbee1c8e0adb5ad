/*
 * Shows the stored client list in a RecyclerView, lets the user add, rename or delete entries
 * through dialogs, and sends the whole list to the server on request. Views, adapter and host
 * activity live in static fields so the static sync handler, which receives the server reply
 * outside any instance, can refresh the screen. onCreateView must run before onActivityCreated,
 * because the latter looks up every child view through the inflated rootView. A sync shows the
 * progress panel, the reply refills ClientList, and revealContent then fades the panel out and
 * shows either the list or the empty view.
 */
package app.avatar;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.contacts.ContactsAdapter;
import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.core.Theme;
import app.clients.ClientList;
import app.server.net.ServerManager;
import app.model.Contact;
import app.util.AnimUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.LogUtils;
import app.util.TimeUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fmlottery.app.R;
import com.solrinex.app.activity.HolderActivity;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are filled in onCreateView and onActivityCreated; onDestroy clears activity,
 * recyclerView and adapter, while rootView, progressLayout and emptyView keep their last values.
 */
public class ContactsFragment extends Fragment {
    public static Activity activity;
    public static LinearLayout rootView;
    public static LinearLayout progressLayout;
    public static View emptyView;
    public static RecyclerView recyclerView;
    public static ContactsAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached statically because onCreateOptionsMenu, onOptionsItemSelected and the static sync
        // handler all use it.
        activity = getActivity();

        // Aplicar el tema actual
        Theme.applyThemeToLabels();

        // Obtener elementos del layout
        emptyView = rootView.findViewById(R.id.lytEmpty);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.lytProgress);

        ProgressBar progressBar = (ProgressBar) progressLayout.findViewById(R.id.progressBar);
        // MULTIPLY blends the label colour with the spinner drawable's own pixels instead of
        // painting over them.
        progressBar.getIndeterminateDrawable().setColorFilter(Theme.getLabelColor(), PorterDuff.Mode.MULTIPLY);

        // Ocultarlo por defecto
        progressLayout.setVisibility(View.GONE);

        // Reloaded before the adapter is built so the adapter starts from the current stored
        // entries.
        ClientList.reload();

        // Obtener el recyclerview y cargarlo con los datos
        adapter = new ContactsAdapter(getActivity(), ClientList.getItems());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ContactsAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(View view, final Contact contact, int position) {

                // Mostrar una lista de opciones en un dialogo
                CharSequence[] items = new CharSequence[]{
                        Strings.getStringById(R.string.str_edit),
                        Strings.getStringById(R.string.str_delete)
                };

                new MaterialDialog.Builder(App.getActivity())
                        .icon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_file).colorRes(Theme.getThemeColorRes()).actionBar())
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // which is the index into items, so 0 is edit and 1 is delete;
                                // reordering the array changes which action each row runs.
                                if(which == 0) {
                                    showContactModal(contact.getId());
                                } else if(which == 1) {
                                    showDeleteDialog(contact);
                                }
                            }
                        })
                        .show();

            }
        });

        // With no entries the empty view replaces the list; otherwise the visibility set in the
        // layout decides what shows.
        if (ClientList.count() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself;
        // the cast requires the layout root to be a LinearLayout.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_contactos, container, false);

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_contactos, menu);
        // Uses the static activity, so the menu must be built after onActivityCreated has set it.
        menu.findItem(R.id.icon_sync).setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_sync).colorRes(R.color.white).actionBar()));
        menu.findItem(R.id.icon_add).setIcon((new IconicsDrawable(activity, GoogleMaterial.Icon.gmd_add_circle_outline).colorRes(R.color.white).actionBar()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home and sync consume the event by returning true; add opens an empty modal and then
        // breaks to the superclass call, which for a plain Fragment returns false.
        switch (item.getItemId()) {
            case android.R.id.home: {
                activity.finish();
                return true;
            }
            case R.id.icon_add:
                showContactModal(null);
                break;
            case R.id.icon_sync:
                syncContacts();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void syncContacts() {

        // Without a server connection nothing is sent and no progress panel appears.
        if (!ServerManager.isConnected()) {
            return;
        }

        JSONObject payload = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            // Each entry becomes {"id","name"}, so with two stored contacts "contactos" holds two
            // objects; the request carries the full current list.
            for (Contact contact : ClientList.getItems()) {
                JSONObject object = new JSONObject();
                object.put("id", contact.getId());
                object.put("name", contact.getName());
                array.put(object);
            }

            payload.put("action", "APP_CONTACTOS");
            payload.put("do", "sync");
            payload.put("contactos", array);

            ServerManager.sendRequest(payload);

            // Progress is shown only after sendRequest; a JSONException while building the payload
            // skips both the send and the progress panel.
            showProgress();

        } catch (JSONException e) {
            LogUtils.logException(e);
        }

    }

    /**
     * Static so the server reply can be routed here without a fragment instance; it reads
     * "success", then "contactos" on true or "msg" on false. The finally block runs on every path,
     * including JSON errors, so the progress panel is cleared whenever the contacts section is
     * current.
     */
    public static void handleSyncResponse(JSONObject data) {

        try {
            boolean success = data.getBoolean("success");

            if (success) {
                // Read on the calling thread, so a missing "contactos" key throws into the catch
                // before anything is posted to the UI thread.
                final JSONArray array = data.getJSONArray("contactos");
                // The list is shared with the screens, so it is refilled on the UI thread.
                App.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClientList.loadFromJson(array);
                    }
                });
            } else {
                DialogHelper.showErrorDialog(data.getString("msg"));
            }

        } catch (JSONException e) {
            LogUtils.logException(e);
        } finally {
            // Al finalizar: ocultar el progressbar y mostrar lo que corresponda, si la pantalla
            // sigue abierta (la respuesta puede venir de Contact.sync() en otro dialogo)
            if (HolderActivity.isCurrentSection("contactos")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Runnable can run after onDestroy has nulled adapter, so this guard
                        // skips the refresh when the screen is gone.
                        if (adapter == null) {
                            return;
                        }
                        adapter.notifyDataSetChanged();
                        finishLoading();
                    }
                });
            }
        }
    }

    /**
     * Mostrar el ojo loco mientras se contacta con el servidor en la subida de los contactos
     */
    public static void showProgress()
    {
        // Hides both list and empty view so only the progress panel is visible.
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        progressLayout.setVisibility(View.VISIBLE);
        // Alpha is reset to fully opaque so the panel is visible again even if an earlier fade
        // left it at a lower alpha.
        progressLayout.setAlpha(1.0f);
    }

    public static void finishLoading()
    {
        // Only delegates to revealContent.
        revealContent();
    }

    public static void revealContent() {
        // Redibujar los contactos y ocultar el progressbar con un efecto reverse
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtils.fadeOut(progressLayout);
            }
        }, 1000);

        // Mostrar los contactos
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Guards against the fragment being destroyed during the 1.5 s delay; only
                // recyclerView is checked because onDestroy nulls it, while emptyView stays set.
                if (recyclerView == null) {
                    return;
                }
                if (ClientList.count() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }, 1500);

    }

    @Override
    public void onDestroy() {
        // Nulling these lets the delayed and posted Runnables detect that the screen is gone.
        activity = null;
        recyclerView = null;
        adapter = null;

        super.onDestroy();
    }

    /**
     * Mostrar un dialogo de confirmación para borrar un contacto de la lista
     * @param contact
     */
    private void showDeleteDialog(final Contact contact) {
        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE)
            .setTitleText(Strings.getStringById(R.string.delete_contacto))
            .setContentText(Strings.getStringById(R.string.str_delete_confirm))
            .setConfirmText(Strings.getStringById(R.string.str_delete_confirm_yes))
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismissWithAnimation();
                    contact.delete();
                    // Once the count falls to zero after the delete, the list is swapped for the
                    // empty view, the same check used in onActivityCreated.
                    adapter.notifyDataSetChanged();

                    // Mostrar el mensaje de datos vacios
                    if (ClientList.count() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            })
            .showCancelButton(true)
            .setCancelText(Strings.getStringById(R.string.str_no))
            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.cancel();
                }
            })
            .show();
    }

    /**
     * Mostrar el modal para agregar / editar un contacto
     * @param contactId
     */
    private void showContactModal(final String contactId) {
        // cancelable(false) keeps outside touches and back from closing the dialog, and
        // autoDismiss(false) keeps button presses from closing it, so each button handler has to
        // call dismiss itself.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(App.getActivity())
            .title(contactId == null ? R.string.add_contacto : R.string.edit_contacto)
            .customView(R.layout.contactos_modal, true)
            .negativeText(R.string.str_close)
            .positiveText(R.string.str_acceptar)
            .negativeColorRes(Theme.getThemeColorRes())
            .positiveColorRes(Theme.getThemeColorRes())
            .cancelable(false)
            .autoDismiss(false);

        MaterialDialog dialog = builder.build();

        // The custom view exists only after build(), which is why the builder is built before the
        // name field is looked up.
        final View view = dialog.getCustomView();
        final EditText nameField = (EditText)view.findViewById(R.id.nombre);

        // Si recibimos el id de un contacto, entonces estamos editando
        if (contactId != null) {
            // In edit mode the field is prefilled with the stored name; the id comes from a tapped
            // list row, so findById is expected to find it.
            nameField.setText(ClientList.findById(contactId).getName());
        }

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                // Validar que no se guarden con el nombre en blanco
                String name = nameField.getText().toString().trim();

                // The input is trimmed first, so "  Shop " is saved as "Shop" and a field of only
                // spaces counts as empty and shows the notice.
                if (name.isEmpty()) {
                    DialogHelper.showNotice(Strings.getStringById(R.string.contact_empty_field));
                } else {

                    if (contactId == null) {
                        // A new entry gets its id from TimeUtils.generateUniqueId and the trimmed
                        // name.
                        Contact entry = new Contact(TimeUtils.generateUniqueId(), name);
                        entry.save();
                        adapter.notifyDataSetChanged();

                        DialogHelper.showAlertMessage(Strings.getStringById(R.string.contacto_agregado));

                        // Si estaba publicado el mensaje de datos vacios, deberemos ocultarlo
                        if (recyclerView.getVisibility() == View.GONE) {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                    } else {
                        // Editing changes the existing entry in place and saves it, so its id and
                        // list position stay the same.
                        Contact entry = ClientList.findById(contactId);
                        entry.setName(name);
                        entry.save();
                        adapter.notifyDataSetChanged();

                        DialogHelper.showAlertMessage(Strings.getStringById(R.string.str_modificado));
                    }
                }

                dialog.dismiss();
            }
        });

        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });

        // Set before show() so the keyboard opens together with the dialog for typing the name.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

    }
}
