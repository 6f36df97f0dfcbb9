/*
 * Shows the devices bound to the user's account and lets the user activate a code, deactivate a
 * device, query a code's API details and copy them. loadData starts the flow: loadDeviceStatus
 * either goes straight to the device list or first checks activation status with the server,
 * stores the check info and marks AA activated. After that, loadDeviceList refills the adapter
 * from getDevices, sorted newest first. Each network call runs on the io scheduler, passes through
 * RxTransformers.applySchedulers and is registered with addDisposable; its handlers then update
 * UserSession, AA and the adapter. Activating or deactivating both end by reloading, so the rows
 * and the count text follow the server.
 */
package com.ixbevan.star.wars.ui.user;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ui.home.BaseWeAuthFragment;

import java.util.Collections;
import java.util.Comparator;

import app.chat.common.ActivateRequest;
import app.chat.common.ActivationRequest;
import app.chat.common.ApiClient;
import app.chat.common.ApiService;
import app.chat.common.ApiSubscriber;
import app.chat.common.BaseListAdapter;
import app.chat.common.CheckStatusResponse;
import app.chat.common.ClipboardHelper;
import app.chat.common.CodeQueryRequest;
import app.chat.common.CodeQueryResponse;
import app.chat.common.CommonResponse;
import app.chat.common.DialogAction;
import app.chat.common.ConfirmDialog;
import app.chat.common.DeactivateRequest;
import app.chat.common.DeviceInfo;
import app.chat.common.DeviceListItem;
import app.chat.common.DeviceListResponse;
import app.chat.common.ErrorMessageHelper;
import app.chat.common.ItemDivider;
import app.chat.common.LayoutManagerProvider;
import app.chat.common.LoginTokenResponse;
import app.chat.common.OnItemChildClickListener;
import app.chat.common.OnRefreshListener;
import app.chat.common.PreferenceUtils;
import app.chat.common.RefreshLayout;
import app.chat.common.RequestOptions;
import app.chat.common.RxTransformers;
import app.chat.common.SchedulerProvider;
import app.chat.common.SessionEditor;
import app.chat.common.StringCodec;
import app.chat.common.StringUtils;
import app.chat.common.ToastUtils;
import app.chat.common.UserSession;
import app.chat.common.WebLauncher;

public class ActiveDevicesFragment extends BaseWeAuthFragment<DeviceListItem> implements OnItemChildClickListener<DeviceListItem> {
	/**
	 * Set in onViewCreated; loadDeviceList writes the device count into it after every list
	 * response.
	 */
	public TextView deviceCountView;
	/**
	 * Kept so the cancel and buy buttons can close the dialog, and so activateCode can close it
	 * after a successful activation.
	 */
	public AlertDialog activationDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setUserVisibleHint(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_devices, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		deviceCountView = (TextView) view.findViewById(R.id.tv_device_cnt);
		view.findViewById(R.id.tv_active_device).setOnClickListener(view1 -> onActivationClick(view1));

		// The refresh layout must be assigned before initRecyclerView; pull-to-refresh and
		// load-more are both switched off here.
		loadMoreHelper = view.findViewById(R.id.refreshLayout);
		initRecyclerView(view);
		loadMoreHelper.setRefreshEnabled(false);
		loadMoreHelper.setEnableLoadMore(false);
		loadMoreHelper.setPagingEnabled(true);
		loadMoreHelper.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onLoadMore(RefreshLayout refreshLayout) {
				// Requests page pageIndex + 1 with a size of 30, so page 2 when pageIndex is 1.
				loadPage(pageIndex + 1, 30);
			}

			@Override
			public void onRefresh(RefreshLayout refreshLayout) {
				refreshData();
			}
		});
	}

	@Override
	public boolean isPagingEnabled() {
		return false;
	}

	private void onActivationClick(View v) {
		showActivationDialog();
	}

	@Override
	public void onLoadPage(int offset) {

	}

	@Override
	public void loadData() {
		// Every reload goes through loadDeviceStatus, which decides whether a status check must
		// come before the list.
		loadDeviceStatus();
	}

	public final void showActivationDialog() {
		// Inflated with a null parent because the AlertDialog supplies its own. The dialog cannot
		// be cancelled, so only the cancel button, the buy button or a successful activation close
		// it.
		View content = LayoutInflater.from(getContext()).inflate(R.layout.input_activation_code_view, null);
		activationDialog = new AlertDialog.Builder(getContext(), R.style.AppAlertDialog)
				.setView(content)
				.setCancelable(false)
				.create();
		EditText editText = (EditText) content.findViewById(R.id.et_code);
		content.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that input made only of whitespace counts as empty and gets the
				// empty-code toast instead of a request.
				final String code = editText.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					ToastUtils.show(getContext(), R.string.app_active_code_is_empty);
				} else {
					activateCode(code);
				}
			}
		});
		content.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activationDialog.dismiss();
			}
		});
		content.findViewById(R.id.action_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activation dialog is closed first so that the buy dialog does not open on
				// top of it.
				activationDialog.dismiss();
				showBuyDialog();
			}
		});
		activationDialog.show();
		// Focus is requested after show so the code field is ready for typing.
		editText.requestFocus();
	}

	public final void showBuyDialog() {
		new ConfirmDialog.Builder(getContext())
				.title(R.string.user_buy_code_title)
				.content(Html.fromHtml(getString(R.string.user_buy_code_desc)))
				.positiveText(R.string.btn_buy)
				.onPositive((dialog, action) -> onBuyDialogConfirm(dialog, action))
				.show();
	}

	/**
	 * Both dialog arguments are ignored; any positive press leads to the token request.
	 */
	private void onBuyDialogConfirm(ConfirmDialog dialog, DialogAction action) {
		redirectToAccountPage();
	}

	/**
	 * Unlike loadDeviceStatus, the result here only updates local activation state and never
	 * touches the list. An expired response clears the active flag in the session and on AA. Any
	 * other response stores the check time and check info and marks AA active. Both paths save the
	 * session and dismiss the loading shown by the caller.
	 */
	public final void checkDeviceStatus() {
		ActivationRequest request = new ActivationRequest();
		request.deviceId = UserSession.getDeviceId();
		String opr = UserSession.current().getStepKey();
		// The step key is sent only when the session holds a non-empty one; otherwise the request
		// field keeps its default.
		if (!TextUtils.isEmpty(opr)) {
			request.stepKey = opr;
		}
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.checkStatus(request)
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
					@Override
					public void onFailure(Throwable e) {
						ToastUtils.showMessage(getContext(), e.getLocalizedMessage());
						dismissLoading();
					}

					@Override
					public void onSuccess(CheckStatusResponse response) {
						if (response.isExpired()) {
							UserSession.current().setActive(false);
							AA.setActivated(false);
							UserSession.save();
						} else {
							// Records when the last non-expired check happened, in milliseconds
							// since the epoch.
							PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
							UserSession.setCheckInfo(response.checkInfo);
							UserSession.save();
							AA.setActivated(true);
						}
						dismissLoading();
					}
				}));
	}

	public final void loadDeviceStatus() {
		// A logged-in account without an active device only needs its device list
		if (UserSession.current().hasAccount() && !UserSession.current().isActive()) {
			loadDeviceList();
			return;
		}
		// Otherwise status is verified first, and the list loads only after a successful check.
		ActivationRequest request = new ActivationRequest();
		request.deviceId = UserSession.getDeviceId();
		String opr = UserSession.current().getStepKey();
		if (!TextUtils.isEmpty(opr)) {
			request.stepKey = opr;
		}
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.checkStatus(request)
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
					@Override
					public void onFailure(Throwable e) {
						FragmentActivity activity = getActivity();
						// Both handlers skip UI work once the fragment is detached or has no
						// activity, since getContext can then return null.
						if (ActiveDevicesFragment.this.isAdded() && activity != null) {
							ToastUtils.showMessage(getContext(), e.getLocalizedMessage());
							finishRefreshing();
							showLoadFailed();
						}
					}

					@Override
					public void onSuccess(CheckStatusResponse response) {
						FragmentActivity activity = getActivity();
						if (!(ActiveDevicesFragment.this.isAdded() && activity != null)) {
							return;
						}
						// A null or unsuccessful response is treated as a failed load: the text
						// from ErrorMessageHelper is shown and refreshing ends in the failed
						// state.
						if (response != null && response.isSuccess()) {
							UserSession.setCheckInfo(response.checkInfo);
							UserSession.save();
							AA.setActivated(true);
							loadDeviceList();
						} else {
							ToastUtils.showMessage(getContext(), ErrorMessageHelper.checkError(response));
							finishRefreshing();
							showLoadFailed();
						}
					}
				}));
	}

	public final void loadDeviceList() {
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.getDevices()
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<DeviceListResponse>() {
					@Override
					public void onFailure(Throwable e) {
						ToastUtils.showMessage(getContext(), e.getLocalizedMessage());
						dismissLoading();
						finishRefreshing();
					}

					@Override
					public void onSuccess(DeviceListResponse response) {
						// The adapter is cleared before success is checked, so an unsuccessful
						// response leaves an empty list and a count of 0.
						adapter.clear();
						if (response != null && response.isSuccess()) {
							// Newest devices first
							Collections.sort(response.devices, new Comparator<DeviceInfo>() {
								@Override
								public int compare(DeviceInfo deviceInfo, DeviceInfo t1) {
									// The arguments are swapped to sort in descending order. With
									// created times 5 and 9, comparing the 5-item to the 9-item
									// returns 9.compareTo(5), which is greater than 0, so the
									// 9-item comes first.
									return t1.createdTime.compareTo(deviceInfo.createdTime);
								}
							});
							for (DeviceInfo deviceInfo : response.devices) {
								adapter.addItem(new DeviceListItem(deviceInfo));
							}
							adapter.notifyDataSetChanged();
						}
						// The count is read from the adapter, so it matches what is shown,
						// including 0 after an unsuccessful response.
						deviceCountView.setText(getString(R.string.user_device_summary, adapter.getDataCount()));
						dismissLoading();
						finishRefreshing();
					}
				}));
	}

	/**
	 * Fetches the details for the item's activation code, sending the authorization value. It
	 * writes them into the item's own device object in place and then redraws only that row.
	 */
	public final void queryActivationInfo(DeviceListItem item) {
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.queryCode(RequestOptions.getAuthorization(), new CodeQueryRequest(item.device.activeCode))
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<CodeQueryResponse>() {
					@Override
					public void onFailure(Throwable e) {
						ToastUtils.showMessage(getContext(), e.getLocalizedMessage());
					}

					@Override
					public void onSuccess(CodeQueryResponse response) {
						if (response == null) {
							ToastUtils.showMessage(getContext(), "获取失败");
							return;
						}
						// A response with no data or no url counts as a failure: its msg is shown
						// and the item is left unchanged.
						if (response.data == null || !StringUtils.isNotEmpty(response.data.url)) {
							ToastUtils.showMessage(getContext(), response.msg);
							return;
						}
						item.device.apiKey = response.data.apiKey;
						item.device.apiHost = response.data.apiHost;
						item.device.total = response.data.total;
						item.device.used = response.data.used;
						item.device.expire = response.data.expire;
						// indexOf finds the row by the same item object that was tapped, and only
						// that row is redrawn.
						adapter.notifyItemChanged(adapter.getData().indexOf(item));

						// The url's code query parameter becomes AA's auth code, which is null
						// when the url has no such parameter. The item's activation code becomes
						// AA's active code.
						Uri uri = Uri.parse(response.data.url);
						if (uri != null) {
							AA.getInstance().setAuthCode(uri.getQueryParameter("code"));
						}
						AA.getInstance().setActiveCode(item.device.activeCode);
					}
				}));
	}

	public void initRecyclerView(View view) {
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(LayoutManagerProvider.getInstance().create(getContext()));
		// An empty anonymous subclass of BaseListAdapter. Setting this fragment as the child-click
		// listener routes taps inside rows to onItemChildClick.
		adapter = new BaseListAdapter<DeviceListItem>() {};
		recyclerView.setNestedScrollingEnabled(true);
		adapter.addItemDecoration(new ItemDivider(getContext()));
		recyclerView.setAdapter(adapter);
		adapter.registerAdapterDataObserver(dataObserver);

		adapter.setOnItemChildClickListener(this);
	}

	@Override
	public void onItemChildClick(View itemChildView, DeviceListItem item) {
		// Dispatches on the id of the tapped child view. Any id not listed copies the activation
		// code, and shows a toast only when the copy succeeds.
		switch (itemChildView.getId()) {
		case R.id.btn_de_active_code:
			// Deactivation asks for confirmation first; only the OK button calls deactivateDevice.
			new AlertDialog.Builder(getContext())
					.setMessage(R.string.app_active_code_deactivate)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deactivateDevice(item);
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
			break;
		case R.id.btn_query_code:
			queryActivationInfo(item);
			break;
		case R.id.tv_api_host:
			// Copies only when there is a non-empty host; an empty host does nothing and shows no
			// toast.
			if (item != null && StringUtils.isNotEmpty(item.device.apiHost)) {
				if (ClipboardHelper.copy(getContext(), item.device.apiHost)) {
					ToastUtils.show(getContext(), R.string.copy_success);
				} else {
					ToastUtils.show(getContext(), R.string.copy_fail);
				}
			}
			break;
		case R.id.tv_api_key:
			// Same rule as the host: an empty key does nothing and shows no toast.
			if (item != null && StringUtils.isNotEmpty(item.device.apiKey)) {
				if (ClipboardHelper.copy(getContext(), item.device.apiKey)) {
					ToastUtils.show(getContext(), R.string.copy_success);
				} else {
					ToastUtils.show(getContext(), R.string.copy_fail);
				}
			}
			break;
		case R.id.tv_copy_url:
			// Without an API key the code details have to be fetched first
			if (StringUtils.isEmpty(item.device.apiKey)) {
				queryActivationInfo(item);
			} else {
				// The setup text is built from the key and the host through a format string
				// resource.
				String url = getString(R.string.pc_client_api_key_and_host_info, item.device.apiKey, item.device.apiHost);
				if (ClipboardHelper.copy(getContext(), url)) {
					ToastUtils.show(getContext(), R.string.copy_success);
				} else {
					ToastUtils.show(getContext(), R.string.copy_fail);
				}
			}
			break;
		default:
			if (ClipboardHelper.copy(getContext(), item.device.activeCode)) {
				ToastUtils.show(getContext(), R.string.copy_success);
			}
			break;
		}
	}

	public final void activateCode(String code) {
		showLoading();
		ActivateRequest request = new ActivateRequest(code);
		// The device id joins the user id and the encoded code with "@". The same encoded code is
		// stored as the session auth key on success.
		request.deviceId = UserSession.current().getUserId() + "@" + StringCodec.encode(code);
		request.deviceInfo = AA.getDeviceInfo();
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.activate(request)
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<CommonResponse>() {
					@Override
					public void onFailure(Throwable e) {
						ToastUtils.showMessage(getContext(), e.getLocalizedMessage());
						dismissLoading();
					}

					@Override
					public void onSuccess(CommonResponse response) {
						// On success the session is marked active and saved, AA gets the code, the
						// list is reloaded and the dialog is closed. On an unsuccessful response
						// the dialog stays open so the user can try again; loading is dismissed in
						// both cases.
						if (response != null && response.isSuccess()) {
							SessionEditor session = UserSession.current();
							session.setAuthKey(StringCodec.encode(code));
							session.setActive(true);
							AA.setActivated(true);
							UserSession.save();
							AA.getInstance().setActiveCode(code);
							loadDeviceList();
							ToastUtils.show(getContext(), R.string.user_active_success);
							activationDialog.dismiss();
						} else {
							ToastUtils.showMessage(getContext(), ErrorMessageHelper.activationError(response));
						}
						dismissLoading();
					}
				}));
	}

	/**
	 * The loading indicator is hidden only on failure; a success runs checkDeviceStatus and
	 * loadData, whose handlers hide it. An unsuccessful response hides it and shows the server's text.
	 */
	public final void deactivateDevice(DeviceListItem item) {
		showLoading();
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.deactivate(new DeactivateRequest(item.device.deviceId))
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<CommonResponse>() {
					@Override
					public void onFailure(Throwable e) {
						ToastUtils.showMessage(getContext(), e.getLocalizedMessage());
						dismissLoading();
					}

					@Override
					public void onSuccess(CommonResponse response) {
						if (response != null && response.isSuccess()) {
							ToastUtils.show(getContext(), R.string.app_active_code_deactivate_success);
							// Two separate requests follow: checkDeviceStatus updates the local
							// activation state, while loadData checks status again and reloads the
							// list.
							checkDeviceStatus();
							loadData();
						} else {
							ToastUtils.showMessage(getContext(), ErrorMessageHelper.activationError(response));
							dismissLoading();
						}
					}
				}));
	}

	public final void redirectToAccountPage() {
		showLoading();
		// Opens the account site, signed in with a one-time token when one is available
		addDisposable(ApiClient.getInstance()
				.create(ApiService.class)
				.getLoginToken()
				.subscribeOn(SchedulerProvider.io())
				.compose(RxTransformers.applySchedulers())
				.subscribeWith(new ApiSubscriber<LoginTokenResponse>() {
					@Override
					public void onFailure(Throwable e) {
						WebLauncher.openUrl(getContext(), "https://accounts.service.example");
						dismissLoading();
					}

					@Override
					public void onSuccess(LoginTokenResponse response) {
						// An unsuccessful response, or one without data, gets the same plain-site
						// fallback as the failure path.
						if (response.isSuccess() && response.data != null) {
							WebLauncher.openUrl(getContext(), "https://accounts.service.example/auth/token/login?token=" + response.data.token);
						} else {
							WebLauncher.openUrl(getContext(), "https://accounts.service.example");
						}
						dismissLoading();
					}
				}));
	}
}
