/*
 * Dialog that lists the items of a Sale, shows how many days it has left, and hands a tap on any
 * item back to the hosting activity. newInstance stores the Sale as a Parcelable argument that
 * onCreateView reads back, so the fragment has to be created through it. onAttach requires the
 * host to implement SaleListener, and the inner adapter calls that listener with the sale's type
 * and then dismisses the dialog.
 */
package com.sytetor.whatsthelyric.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.model.Sale;
import com.sytetor.whatsthelyric.model.SaleItem;

import java.util.Currency;
import java.util.Locale;

/**
 * Show information about a sale.
 */
public class SaleFragment extends DialogFragment {

  private SaleItemAdapter adapter;
  private SaleListener listener;

  public static SaleFragment newInstance(Sale sale) {
    SaleFragment instance = new SaleFragment();
    Bundle args = new Bundle();
    args.putParcelable("sale", sale);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // The cast fails fast with a ClassCastException when the host does not implement
      // SaleListener.
      listener = (SaleListener)context;
    } catch(ClassCastException cce) {
      throw new ClassCastException(context.toString()
          + " must implement OnSaleItemClickListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Base_Theme_AppCompat_Dialog_Alert);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.sale_fragment, container, false);

    // The Sale must have been supplied by newInstance, which is what fills these arguments.
    Sale sale = getArguments().getParcelable("sale");

    TextView t = root.findViewById(R.id.sale_title);
    t.setText(sale.getTitle());

    ListView items = root.findViewById(R.id.lstSaleItems);
    items.setAdapter(adapter = new SaleItemAdapter(getActivity(), sale));

    t = root.findViewById(R.id.sale_countdown);
    // The countdown is in whole days at 86400000 ms per day, rounded down and then shown plus one:
    // 36 hours left gives 1 and "Only 2 days left!", anything under 24 hours gives "Last day!",
    // and a past timestamp gives "Expired!".
    long time_remaining = sale.getTimestamp() - System.currentTimeMillis();
    if(time_remaining < 0) {
      t.setText("Expired!");
    } else {
      long days_remaining = time_remaining / 86400000;
      if (days_remaining == 0) {
        t.setText("Last day!");
      } else {
        t.setText(String.format(Locale.getDefault(), "Only %d days left!", days_remaining + 1));
      }
    }

    Button button = root.findViewById(R.id.btnOk);
    button.setOnClickListener((view) -> this.dismiss());

    return root;
  }

  @Override
  public void onDestroy() {
    // Cleared so the fragment no longer refers to the host activity once it is destroyed.
    listener = null;
    super.onDestroy();
  }

  /**
   * Adapter over the sale's items; every row triggers the same action, the sale's type, whichever
   * item is tapped.
   */
  private class SaleItemAdapter extends BaseAdapter {
    private Context context;
    private Sale sale;

    SaleItemAdapter(Context context, Sale sale) {
      this.context = context;
      this.sale = sale;
    }

    @Override
    public int getCount() {
      return sale.getItemCount();
    }

    @Override
    public Object getItem(int position) {
      return sale.getItem(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean isEnabled(int position) {
      // Rows report themselves disabled, so the ListView does not select them; taps are handled by
      // each row layout's own click listener instead.
      return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      String inflater = Context.LAYOUT_INFLATER_SERVICE;
      LayoutInflater li = (LayoutInflater)context.getSystemService(inflater);

      // A recycled row is reused as is, and every field below is set on each call so data from an
      // earlier item never shows.
      if (view == null) {
        view = li.inflate(R.layout.sale_item, parent, false);
      }

      SaleItem item = sale.getItem(position);
      RelativeLayout layout = view.findViewById(R.id.saleLayout);
      // A tap reports the sale's type, not the item, to the host and then closes the dialog.
      layout.setOnClickListener(v -> {
        listener.onSaleSelected(sale.getType());
        SaleFragment.this.dismiss();
      });

      // Set product image.
      ImageView image = view.findViewById(R.id.saleIcon);
      // The icon depends only on the sale type, so all rows in one sale show the same one.
      switch(sale.getType()) {
        case COINS: image.setImageResource(R.drawable.ic_coin_bag); break;
        case TOUR: image.setImageResource(R.drawable.ic_tour); break;
        case DLC: image.setImageResource(R.drawable.ic_puzzle_piece); break;
      }

      // Set Title.
      TextView t = view.findViewById(R.id.saleTitle);
      t.setText(item.getTitle());

      // Set subtitle.
      t = view.findViewById(R.id.saleBlurb);
      t.setText(item.getName());

      // set description.
      t = view.findViewById(R.id.saleDescription);
      t.setText(item.getDescription());

      // Set price in the currency of the default locale.
      t = view.findViewById(R.id.salePrice);
      // Prices are looked up by the currency code of the default locale, and the price is left
      // blank when the item has no price for it.
      String price = item.getProperty(Currency.getInstance(Locale.getDefault()).getCurrencyCode());
      if(price != null) {
        t.setText(String.format(getString(R.string.sale_price), price));
      } else {
        t.setText("");
      }
      return view;
    }
  }
}
