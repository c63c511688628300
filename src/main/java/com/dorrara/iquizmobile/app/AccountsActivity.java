/*
 * Lists the social accounts that currently have a valid session and lets the user unbind one.
 * addAccounts checks each connector in a fixed order (Tencent, Renren, Weibo, then IquizFacebook)
 * and adds a row for each valid one. A tap asks for confirmation, disconnects that connector,
 * clears the adapter and runs addAccounts again, so the list matches the new state.
 */
package com.dorrara.iquizmobile.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.facebook.android.IConnect;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.adapter.ArrayAdapter;
import com.dorrara.iquizmobile.facebook.IquizFacebook;
import com.dorrara.iquizmobile.qq.Tencent;
import com.dorrara.iquizmobile.renren.Renren;
import com.dorrara.iquizmobile.weibo.Weibo;

public class AccountsActivity extends SherlockListActivity {

    private AccountAdapter mAdapter;

    /**
     * Data for one row: drawable and string resource ids, plus the connector used to check and end
     * the session.
     */
    private static class Account {
        public int icon;
        public int name;
        public IConnect connect;

        public Account(int icon, int name, IConnect connect) {
            this.icon = icon;
            this.name = name;
            this.connect = connect;
        }
    }

    /**
     * Caches a row's views in its tag so bindView does not have to look them up again.
     */
    private static class Holder {
        public TextView nameView;
        public ImageView iconView;
        public Button switchButton;
    }

    private static class AccountAdapter extends ArrayAdapter<Account> {

        public AccountAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(LayoutInflater inflater, Account data,
                ViewGroup parent) {
            View view = inflater.inflate(R.layout.account_item, null);
            Holder holder = new Holder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Account data) {
            Holder holder = (Holder) view.getTag();
            holder.nameView.setText(data.name);
            holder.iconView.setImageResource(data.icon);
            data.connect.isSessionValide();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AccountAdapter(this);
        addAccounts();
        setListAdapter(mAdapter);
        // Registers the activity as the context-menu listener for the list rows.
        getListView().setOnCreateContextMenuListener(this);
    }

    /**
     * Creates a fresh connector for each service every time it runs. Only connectors whose session
     * check passes become rows, so an empty list means no service is bound.
     */
    private void addAccounts() {
        Tencent qq = new Tencent(this);
        if (qq.isSessionValide()) {
            mAdapter.setItem(new Account(R.drawable.qq_icon, R.string.qq, qq));
        }
        Renren renren = new Renren(this);
        if (renren.isSessionValide()) {
            mAdapter.setItem(new Account(R.drawable.renren_icon, R.string.renren,
                    renren));
        }
        Weibo weibo = new Weibo(this);
        if (weibo.isSessionValide()) {
            mAdapter
                    .setItem(new Account(R.drawable.weibo_icon, R.string.weibo, weibo));
        }
        IquizFacebook facebook = new IquizFacebook(this);
        if(facebook.isSessionValid()) {
        	mAdapter.setItem(new Account(R.drawable.facebook_icon, R.string.facebook, facebook));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Account account = mAdapter.getItem(position);
        // Declared final so the confirmation listener below can disconnect this connector.
        final IConnect connect = account.connect;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.unbinding);
        builder.setMessage(R.string.are_you_sure_unbinding);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After disconnecting, the whole list is rebuilt from scratch instead of removing
				// one row, so any other change in session state is picked up as well.
				connect.disconnect();
				mAdapter.clear();
				addAccounts();
			}
		});
        builder.setNegativeButton(R.string.cancel, null);
        builder.create();
        builder.show();
    }

}
