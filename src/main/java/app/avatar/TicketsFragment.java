/*
 * Shows the tickets the server returns for one chosen date and lets the user narrow them by
 * delivery type, winning status and contact. The search button sends an APP_TICKETS request with
 * the date text. loadTickets turns a response into TicketCache entries. applyFilters copies the
 * matching cache entries into filteredTickets, which is the same list the adapter displays, and
 * then swaps the loading view for the list or the empty view after a delay. Views, filters and the
 * list are static so the static methods can reach them. onCreateView must run before
 * onActivityCreated, because it creates rootView and filteredTickets.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.DialogHelper;
import app.core.Theme;
import app.core.Navigator;
import app.core.Strings;
import app.clients.ClientList;
import app.model.Company;
import app.model.Contact;
import app.model.ticket.Ticket;
import app.server.net.ServerManager;
import app.ticket.TicketCache;
import app.tickets.list.TicketAdapter;
import app.util.AnimUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.util.LogUtils;
import app.util.TimeUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsFragment extends Fragment implements
	DatePickerDialog.OnDateSetListener
{
	/**
	 * Set in onCreateView; onActivityCreated finds every child view through it.
	 */
	public static LinearLayout rootView;

	public static RecyclerView ticketsList;
	public static View emptyView;
	public static LinearLayout progressLayout;
	/**
	 * Built around the filteredTickets instance itself, so that list is cleared and refilled,
	 * never replaced.
	 */
	public static TicketAdapter ticketAdapter;

	/**
	 * month is zero-based like the picker's, so onCreateView subtracts 1 and setDateText is given
	 * month + 1.
	 */
	public int year, month, dayOfMonth;

	public EditText dateInput;
	public ImageView searchButton;
	public Spinner typeSpinner;
	public ArrayAdapter<String> typeAdapter;

	/**
	 * The progress view fades after this many milliseconds, and the results appear 200 ms later.
	 */
	public static int refreshDelayMs = 1000;
	/**
	 * Holds one of the typeValues entries: "all", "printer", "whatsapp", "none" or "premiados".
	 */
	public static String ticketTypeFilter;
	/**
	 * A contact id taken from ClientList, or null for every contact.
	 */
	public static String contactFilter;

	public static List<Ticket> filteredTickets;
	/**
	 * typeValues and typeLabels are parallel: a spinner position indexes both.
	 */
	public List<String> typeValues;
	public List<String> typeLabels;
	public List<String> contactNames;

	/**
	 * Parses a ticket response into TicketCache and always re-filters afterwards, on the UI thread.
	 * "tickets" is read only on success, so a refusal without that array still shows its message.
	 */
	public static void loadTickets(JSONObject json)
	{
		try
		{
			// A missing "success" key throws to the outer catch, and the finally block still
			// refilters.
			boolean success = json.getBoolean("success");
			if (success)
			{
				JSONArray ticketsArr = json.getJSONArray("tickets");
				// A malformed ticket ends the loop; tickets added before it stay in the cache.
				try
				{
					// Clearing first makes each response replace the cached tickets instead of
					// appending to them.
					TicketCache.clearTickets();
					for (int i = 0; i < ticketsArr.length(); i++)
					{
						JSONObject ticketItem = ticketsArr.getJSONObject(i);
						String ticketId = ticketItem.getString("id");
						String ticketType = ticketItem.getString("tipo");
						String ticketNumber = ticketItem.getString("ticket");
						String ticketCode = ticketItem.getString("codigo");
						String ticketDate = ticketItem.getString("fecha");
						String ticketAmount = ticketItem.getString("monto");
						String ticketStatus = ticketItem.getString("estatus");
						String ticketContact = ticketItem.getString("contacto");
						String ticketPrize = ticketItem.getString("premio");
						TicketCache.addTicket(new Ticket(ticketId, ticketType, ticketNumber, ticketCode,
							ticketDate, ticketAmount, ticketStatus, ticketContact,
							ticketPrize));
					}
				}
				catch (JSONException je)
				{
					LogUtils.logJsonException(je);
				}
			}
			else
			{
				String errorMsg = json.getString("msg");
				DialogHelper.showErrorDialog(errorMsg);
			}
		}
		catch (JSONException je)
		{
			LogUtils.logJsonException(je);
		}
		finally
		{
			// Runs even after a parse failure, so the list and loading view are always updated.
			// The list is the adapter's, so it is refilled on the UI thread.
			App.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					applyFilters();
				}
			});
		}
	}

	public static void onTicketsUpdated()
	{
		hideLoadingAndShowResults();
	}

	/**
	 * The result is rebuilt from the whole TicketCache on every call. For example, with filter
	 * "whatsapp" and contactFilter "7", a whatsapp ticket of contact 7 is kept, and a printer
	 * ticket or a whatsapp ticket of another contact is skipped.
	 */
	public static void applyFilters()
	{
		// Emptied first so that repeated calls never duplicate entries.
		filteredTickets.clear();
		for (int i = 0; i < TicketCache.getTicketCount(); i++)
		{
			Ticket ticket = TicketCache.getTicket(i);
			// Delivery-type filters also honour the contact filter; "premiados" only keeps winning tickets
			if ("none".equals(ticketTypeFilter) || "whatsapp".equals(ticketTypeFilter)
				|| "printer".equals(ticketTypeFilter))
			{
				if (!ticket.getType().equals(ticketTypeFilter))
				{
					continue;
				}
				if (contactFilter != null)
				{
					if (!contactFilter.equals(ticket.getContactId()))
					{
						continue;
					}
				}
			}
			else if ("premiados".equals(ticketTypeFilter))
			{
				// "premiados" ignores contactFilter entirely.
				if (!ticket.isWinner())
				{
					continue;
				}
			}
			else
			{
				// Reached for "all" and any unlisted value: only the contact restriction applies
				// here.
				if (contactFilter != null)
				{
					if (!contactFilter.equals(ticket.getContactId()))
					{
						continue;
					}
				}
			}
			filteredTickets.add(ticket);
		}
		// The adapter is notified and the views are changed only on the UI thread.
		App.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ticketAdapter.notifyDataSetChanged();
				TicketsFragment.onTicketsUpdated();
			}
		});
	}

	public static LinearLayout getRootView()
	{
		return rootView;
	}

	/**
	 * Hides the list and the empty view alike, so hideLoadingAndShowResults can reveal exactly one
	 * of them. The alpha is reset to 1 so the progress view is fully visible again.
	 */
	public static void showLoading()
	{
		ticketsList.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		progressLayout.setAlpha(1.0f);
	}

	/**
	 * With the default delay, the progress view fades at 1000 ms and the list or the empty view
	 * appears at 1200 ms. Each Handler posts to the looper of the thread that calls this method.
	 */
	public static void hideLoadingAndShowResults()
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				AnimUtils.fadeOut(progressLayout);
			}
		}, refreshDelayMs);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The size is read when the runnable runs, not when it is posted.
				if (filteredTickets.size() == 0)
				{
					emptyView.setVisibility(View.VISIBLE);
				}
				else
				{
					ticketsList.setVisibility(View.VISIBLE);
				}
			}
		}, refreshDelayMs + 200);
	}

	/**
	 * Entry 0 is the "all contacts" label, so contact entry n maps to ClientList index n - 1. This
	 * relies on getItems() keeping the same order as get().
	 */
	public void loadFilterOptions()
	{
		// Rebuilt from scratch on each call, after ClientList.reload, so the dialog reflects the
		// current clients.
		contactNames = new ArrayList<String>();
		contactNames.add(" - Todos -");
		ClientList.reload();
		for (Contact contact : ClientList.getItems())
		{
			contactNames.add(contact.getName());
		}

		// "all" and "premiados" are always offered; the other types depend on the Company flags.
		// With only printing enabled, the labels become all, printer, premiados, at the same
		// indexes as the values.
		typeValues = new ArrayList<String>();
		typeValues.add("all");
		typeLabels = new ArrayList<String>();
		typeLabels.add(Strings.getStringById(R.string.str_all));
		if (Company.isPrinterEnabled())
		{
			typeLabels.add(Strings.getStringById(R.string.str_printer));
			typeValues.add("printer");
		}
		if (Company.usesWhatsappTicket())
		{
			typeLabels.add(Strings.getStringById(R.string.str_whatsapp));
			typeValues.add("whatsapp");
		}
		if (Company.usesNoTicket())
		{
			typeLabels.add(Strings.getStringById(R.string.str_none));
			typeValues.add("none");
		}
		typeLabels.add(Strings.getStringById(R.string.str_premiados));
		typeValues.add("premiados");
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
	{
		// Keeps the zero-based month so the picker reopens at the chosen date.
		this.year = year;
		this.month = monthOfYear;
		this.dayOfMonth = dayOfMonth;
		setDateText(year, monthOfYear + 1, dayOfMonth);
	}

	/**
	 * Takes a one-based month and pads day and month to two digits: day 5 and month 3 give
	 * "05/03/" followed by the year.
	 */
	private void setDateText(int year, int monthOfYear, int dayOfMonth)
	{
		String dayStr = (dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth + "";
		String monthStr = (monthOfYear < 10) ? "0" + monthOfYear : monthOfYear + "";
		dateInput.setText(dayStr + "/" + monthStr + "/" + year);
	}

	/**
	 * The date is sent exactly as displayed in the field, in day/month/year form. The loading view
	 * is shown before sending.
	 */
	public void requestTickets()
	{
		JSONObject dataBundle = new JSONObject();
		try
		{
			dataBundle.put("action", "APP_TICKETS");
			dataBundle.put("fecha", dateInput.getText().toString());
			showLoading();
			ServerManager.sendRequest(dataBundle);
		}
		catch (JSONException je)
		{
			LogUtils.logJsonException(je);
		}
	}

	public void showFilterDialog()
	{
		// Changing the contact keeps the current type filter. applyFilters applies the contact
		// under "all" and the delivery types, and ignores it under "premiados".
		new MaterialDialog.Builder(App.getActivity())
			.items(contactNames)
			.itemsCallback(new MaterialDialog.ListCallback()
			{
				@Override
				public void onSelection(MaterialDialog dialog, View itemView, int index, CharSequence text)
				{
					// A null contactFilter means no contact restriction.
					contactFilter = (index == 0) ? null : ClientList.get(index - 1).getId();
					applyFilters();
				}

			}).show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Set here and again in onResume.
		App.setSessionId("tickets");
		Theme.applyThemeToLabels();
		getActivity().setTitle(Strings.getStringById(R.string.str_tickets));
		emptyView = rootView.findViewById(R.id.view_empty);
		progressLayout = (LinearLayout) rootView.findViewById(R.id.lyt_progress);
		ProgressBar p = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
		// The indeterminate spinner is tinted with the theme's primary color.
		p.getIndeterminateDrawable().setColorFilter(Theme.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
		progressLayout.setVisibility(View.GONE);
		// The cache is initialised before the adapter and the filters read it.
		TicketCache.initTickets();
		ticketAdapter = new TicketAdapter(getActivity(), filteredTickets);
		// Must run before the spinner adapter is built, because it fills typeLabels and
		// typeValues.
		loadFilterOptions();
		typeSpinner = ((Spinner) rootView.findViewById(R.id.ticket_type));
		typeAdapter = new ArrayAdapter<String>(App.getActivity(),
			android.R.layout.simple_spinner_item, typeLabels);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		// The spinner selects position 0 when its adapter is set, which resets the filter to "all"
		// and clears the contact filter.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
			{
				// Any type change drops the contact restriction.
				ticketTypeFilter = typeValues.get(position);
				contactFilter = null;
				applyFilters();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		dateInput = (EditText) rootView.findViewById(R.id.fecha);
		// TYPE_NULL keeps the keyboard away, so the date changes only through the picker.
		dateInput.setInputType(InputType.TYPE_NULL);
		dateInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The picker opens on the stored date, passing the month zero-based.
				final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
					TicketsFragment.this,
					year, month, dayOfMonth);
				datePickerDialog.setAccentColor(Theme.getAccentColor());
				datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
			}
		});
		searchButton = (ImageView) rootView.findViewById(R.id.consultar);
		searchButton.setBackground(new IconicsDrawable(App.getActivity(),
			FontAwesome.Icon.faw_search).color(Color.GRAY).actionBar());
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestTickets();
			}
		});
		ticketsList = (RecyclerView) rootView.findViewById(R.id.tickets_list);
		ticketsList.setLayoutManager(new LinearLayoutManager(getActivity()));
		ticketsList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		ticketsList.setAdapter(ticketAdapter);
		ticketAdapter.setListener(new TicketAdapter.OnTicketClickListener()
		{
			@Override
			public void onTicketClick(View view, Ticket ticket, int pos)
			{
				// Opens the notify screen with the ticket's number and phone.
				Navigator.goNotify(ticket.getNumber(), ticket.getPhone());
			}
		});
		// The field is filled before the first request, because requestTickets reads its text.
		setDateText(year, month + 1, dayOfMonth);
		requestTickets();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_tickets, menu);
		// The inflated menu is published on Main.sideMenu.
		Main.sideMenu = menu;
		// The address-book icon goes on the first item of menu_tickets.
		MenuItem item = menu.getItem(0);
		item.setIcon(new IconicsDrawable(App.getActivity(), FontAwesome.Icon.faw_address_book)
			.colorRes(R.color.white).actionBar());
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		rootView = (LinearLayout) inflater.inflate(R.layout.tickets_fragment, container, false);
		setHasOptionsMenu(true);
		year = TimeUtils.currentYear();
		month = TimeUtils.currentMonth() - 1;
		dayOfMonth = TimeUtils.dayOfMonth();
		// These filters are static, so they are reset here; otherwise they would carry over from
		// an earlier view.
		ticketTypeFilter = "all";
		contactFilter = null;
		// A new list for each created view; onActivityCreated hands this instance to the adapter.
		filteredTickets = new ArrayList<Ticket>();
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Opens the contact chooser.
		case R.id.icon_tickets_filter:
			showFilterDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Sets the session id back to "tickets" whenever the fragment returns to the foreground.
		App.setSessionId("tickets");
	}

}
