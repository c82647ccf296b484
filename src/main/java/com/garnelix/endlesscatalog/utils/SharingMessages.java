/*
 * Builds a share message for a search, a scanned code, a product or an invite, lets the user pick
 * a target in a dialog, and sends the message there. The send* methods fill a Message with a
 * subject, a kind in templateId and, for all but the invite, a processor holding the data to
 * insert. sendShareMessage lists the apps that accept a plain-text ACTION_SEND, swaps in an
 * internal entry, and on a click calls performSendShareMessage. That method picks the text for the
 * chosen target from the lookup tables filled in the constructor and lets the processor replace
 * its %n% placeholders. It then either hands the message to a registered sender or launches an
 * explicit intent.
 */
package com.garnelix.endlesscatalog.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.adapter.AppAdapter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingMessages {
	
	private static final String LOG_TAG = SharingMessages.class.getSimpleName();
	
	public static final String THEFIND_HOME_URL = "http://bit.ly/tfmob";
	public static final String THEFIND_LONG_HOME_URL = "http://www.garnelix.com";
	/**
	 * getWebSearchSharingUrl fills {0} with the URL-encoded query. For scans, SCAN_TEMPALTE is
	 * appended after it as a second query parameter.
	 */
	public static final String WEB_QUERY_TEMPALTE = "http://www.garnelix.com/search?query={0}";
	public static final String SCAN_TEMPALTE = "&filter[scan]=1";
	/**
	 * getInternalUrlFor fills {0} with the command and {1} with the encoded data.
	 */
	public static final String INTERNAL_URL_TEMPALTE = "thefind://{0}/q?{1}";
	public static final String INTERNAL_URL_SEARCH_COMMAND = "search";
	public static final String MAIL_TEMPLATE_FILE_PRODUCT = "ShareProductEMailBody.html";
	public static final String MAIL_TEMPLATE_FILE_SCAN = "ShareScannedUPCEMailBody.html";
	public static final String MAIL_TEMPLATE_FILE_SEARCH = "ShareSearchEMailBody.html";
	public static final String MAIL_TEMPLATE_INVITE = "InviteFriend.html";
	/**
	 * Name given to the chooser entry added in sendShareMessage. It keys both additionSenders and
	 * specialTemplates, so those lookups match that entry.
	 */
	public static final String INTERNAL_FACEBOOK_ACTIVITY_NAME = "facebook";
	public static final String FACEBOOK_ACTIVITY_NAME = "com.facebook.katana.ShareLinkActivity";

	/**
	 * Message kinds. They are keys into templates, and also keys inside the special template's
	 * types map.
	 */
	public static int MESSAGE_SCAN = 0;
	public static int MESSAGE_PRODUCT = 1;
	public static int MESSAGE_SEARCH = 2;
	public static int MESSAGE_INVITE = 3;
	
	/**
	 * Variant keys inside a MessageTemplate. SHORT and TEXT map to string resource ids and HTML
	 * maps to an asset file name, which is why the map values are Object.
	 */
	public static int MESSAGE_TYPE_SHORT = 0;
	public static int MESSAGE_TYPE_TEXT = 1;
	public static int MESSAGE_TYPE_HTML = 2;
	
	public interface IMessageSender {
		public void send(Context context, Message message);		
	}

	/**
	 * Mutable share payload. text starts as the chosen template and is rewritten in place by
	 * templateProcssor, which also sets link and picture. The class is non-static, so it is
	 * created through an outer instance.
	 */
	public class Message {
		public String[] mailto;
		public String[] mailCC;
		public String subject;
		public String text;
		int templateId;
		ITemplateProcssor templateProcssor;
		public String link;
		public String picture;		
	}
	
	/**
	 * Shared instance. The private constructor fills every lookup table once.
	 */
	public static final SharingMessages INSTANCE = new SharingMessages();
	
	/**
	 * Chooser entry names whose messages go to a sender object instead of an explicit intent.
	 */
	private Map<String, IMessageSender> additionSenders;
	/**
	 * The context must be a MainActivity or the cast throws ClassCastException. The message
	 * travels as the handler message's obj with what = POST_FACEBOOK_MESSAGE_CMD.
	 */
	private IMessageSender facebookSender = new IMessageSender() {
		
		@Override
		public void send(Context context, Message message) {
			MainActivity mainActivity = (MainActivity) context;
			mainActivity.getUiHandler().obtainMessage(MainActivity.POST_FACEBOOK_MESSAGE_CMD, message).sendToTarget();			
		}
	};
	

	/**
	 * Keyed by message kind; each value holds the SHORT, TEXT and HTML variants for that kind.
	 */
	private Map<Integer, MessageTemplate> templates;
	/**
	 * Keyed by chooser entry name. The inner types map is keyed by message kind, not by variant.
	 */
	private Map<String, MessageTemplate> specialTemplates;
	/**
	 * Substrings of activity class names that get the SHORT variant.
	 */
	private List<String> shortMessageActivities;
	
	private class MessageTemplate {
		Map<Integer, Object> types = new HashMap<Integer, Object>();
	}
	
	private SharingMessages() {
		templates = new HashMap<Integer, MessageTemplate>();
		specialTemplates = new HashMap<String, MessageTemplate>();		

		MessageTemplate template = new MessageTemplate();
		template.types.put(MESSAGE_TYPE_SHORT, R.string.sharing_message_search_short);
		template.types.put(MESSAGE_TYPE_TEXT, R.string.sharing_message_search_text);
		template.types.put(MESSAGE_TYPE_HTML, SharingMessages.MAIL_TEMPLATE_FILE_SEARCH);
		templates.put(MESSAGE_SEARCH, template);
		
		template = new MessageTemplate();
		template.types.put(MESSAGE_TYPE_SHORT, R.string.sharing_message_product_short);
		template.types.put(MESSAGE_TYPE_TEXT, R.string.sharing_message_product_text);
		template.types.put(MESSAGE_TYPE_HTML, SharingMessages.MAIL_TEMPLATE_FILE_PRODUCT);
		templates.put(MESSAGE_PRODUCT, template);
		
		template = new MessageTemplate();
		template.types.put(MESSAGE_TYPE_SHORT, R.string.sharing_message_scan_short);
		template.types.put(MESSAGE_TYPE_TEXT, R.string.sharing_message_scan_text);
		template.types.put(MESSAGE_TYPE_HTML, SharingMessages.MAIL_TEMPLATE_FILE_SCAN);
		templates.put(MESSAGE_SCAN, template);		

		template = new MessageTemplate();
		template.types.put(MESSAGE_TYPE_SHORT, R.string.invite_message_short);
		template.types.put(MESSAGE_TYPE_TEXT, R.string.invite_message_text);
		template.types.put(MESSAGE_TYPE_HTML, SharingMessages.MAIL_TEMPLATE_INVITE);
		templates.put(MESSAGE_INVITE, template);		
		
		// Matched as substrings by isShortMessageActivity.
		shortMessageActivities = new ArrayList<String>();
		shortMessageActivities.add("com.htc.htctwitter.TweetInputBox");
		shortMessageActivities.add("witter");
		shortMessageActivities.add("sms");
		shortMessageActivities.add("mms");	
		
		// facebookSender is a field initializer, so it has already run before this constructor
		// body and is non-null at this put.
		additionSenders = new HashMap<String, SharingMessages.IMessageSender>();
		additionSenders.put(INTERNAL_FACEBOOK_ACTIVITY_NAME, facebookSender );

		
		//special cases
		MessageTemplate specialTemplate = new MessageTemplate();
		specialTemplate.types.put(MESSAGE_PRODUCT, R.string.sharing_message_product_text_facebook);
		specialTemplate.types.put(MESSAGE_SCAN, R.string.sharing_message_scan_text_facebook);
		specialTemplate.types.put(MESSAGE_SEARCH, R.string.sharing_message_search_text_facebook);
		specialTemplate.types.put(MESSAGE_INVITE, R.string.invite_message_text_facebook);
		specialTemplates.put(INTERNAL_FACEBOOK_ACTIVITY_NAME, specialTemplate);
	}
	
	/**
	 * Case-sensitive substring test: a name such as "x.mms.Compose" contains "mms" and gets the
	 * short variant.
	 */
	private boolean isShortMessageActivity(String activityName) {
		boolean result = false;
		for (String shortName : shortMessageActivities) {
			if (activityName.contains(shortName)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private String getInternalUrlFor(String command, String data) {
		// For example, command "search" and data "a b" fill the template with search and a%20b,
		// because Uri.encode turns the space into %20.
		return MessageFormat.format(SharingMessages.INTERNAL_URL_TEMPALTE, command , Uri.encode(data));
	}
	
	private String getWebSearchSharingUrl(Context context, String query) {
		return MessageFormat.format(SharingMessages.WEB_QUERY_TEMPALTE, Uri.encode(query));
	}
	
	/**
	 * No processor is set, so the invite text goes out as the chosen template unchanged, and link
	 * stays the fixed home URL.
	 */
	public void sendInviteMessage(Context context) {
		Resources resources = context.getResources();
		Message message = new Message();
		message.subject = resources.getString(R.string.invite_friend_subj);
		message.templateId =MESSAGE_INVITE;
		message.link = THEFIND_LONG_HOME_URL;
		sendShareMessage(context, message);
	}
	
	public void sendMessageShareScan(Context context, String upc, String imgUrl, String productName) throws IOException {
		Resources resources = context.getResources();
		Message message = new Message();
		message.subject = resources.getString(R.string.sharing_search_subject);
		message.templateId = MESSAGE_SCAN;
		// The processor only stores its inputs; placeholder filling happens after the user picks a
		// target.
		message.templateProcssor = new ScanSharingMessageTemplateProcessor(context, upc,imgUrl, productName);
		sendShareMessage(context, message);
	}

	public void sendMessageShareProduct(Context context, JSONObject productData) throws IOException, JSONException {
		Resources resources = context.getResources();
		Message message = new Message();
		message.subject = resources.getString(R.string.sharing_search_subject);
		message.templateId = MESSAGE_PRODUCT;
		// productData is read only when the processor runs, after a dialog click.
		message.templateProcssor = new ProductSharingMessageTemplateProcessor(context, productData);
		sendShareMessage(context, message);		
	}
	
	public void sendMessageShareSearch(Context context, String query) throws IOException {
		Resources resources = context.getResources();
		Message message = new Message();
		message.subject = resources.getString(R.string.sharing_search_subject);
		message.templateId = MESSAGE_SEARCH;
		message.templateProcssor = new SearchSharingMessageTemplateProcessor(context, query);
		sendShareMessage(context, message);		
	}

	
	/**
	 * The subject is always set. EMAIL and CC extras are added only when non-null, so recipients
	 * stay empty unless the caller fills them. The FACEBOOK_ACTIVITY_NAME entry is swapped for the
	 * internal entry, and the message is then dispatched through the entry the user picks.
	 */
	public void sendShareMessage(Context context, Message message) {	
		Resources resources = context.getResources();
		String sharingTitle = resources.getString(R.string.sharing_title);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		if (message.mailto != null) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, message.mailto);
		}
		if (message.mailCC != null) {
			sendIntent.putExtra(Intent.EXTRA_CC, message.mailCC);
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, message.subject);
		// The query uses text/plain so that plain-text sharers are listed. performSendShareMessage
		// may switch the type to text/html for the chosen target.
		sendIntent.setType("text/plain");
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(sharingTitle);	
		List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(sendIntent, 0);
		ResolveInfo toremove = null;
		// The loop keeps the last match, so at most one such entry is removed.
		for(ResolveInfo resolveInfo : launchables) {
			if(resolveInfo.activityInfo.name.equals(FACEBOOK_ACTIVITY_NAME)) {
				toremove = resolveInfo;
			}
		}
		if(toremove != null) {
			launchables.remove(toremove);
		}
		// This entry has an activity name but no package, so it is dispatched through
		// additionSenders rather than an explicit component. It is always the last item in the
		// list.
		AppAdapter.ResolveInfoExt fb = new AppAdapter.ResolveInfoExt(context);
		fb.icon = R.drawable.facebook_icon ;
		fb.labelRes = R.string.facebook;
		fb.activityInfo = new ActivityInfo();
		fb.activityInfo.name = INTERNAL_FACEBOOK_ACTIVITY_NAME;
		launchables.add(fb);
		// labels[i] belongs to launchables.get(i), so the dialog's which index selects the same
		// entry in the click handler.
		CharSequence[] labels = new CharSequence[launchables.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = launchables.get(i).loadLabel(context.getPackageManager());
		}
		dialogBuilder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				performSendShareMessage(launchables.get(which), context, message, sendIntent);
			}
		});
		dialogBuilder.show();
	}

	/**
	 * Chooses the text in three tiers. First a special resource matched by entry name; if there is
	 * none, the HTML asset when the target accepts text/html; otherwise the short or full string
	 * resource.
	 */
	private void performSendShareMessage(ResolveInfo info, Context context, Message message, Intent sendIntent) {
		boolean canHtml = LauncherUtil.isMimeSupported(context, info.activityInfo.name, "text/html", Intent.ACTION_SEND);
		String tmpMessage = null;
		
		MessageTemplate specialTemplate = specialTemplates.get(info.activityInfo.name); 
		if (specialTemplate != null) {
			// Looked up by message kind, for example MESSAGE_PRODUCT gives that kind's special
			// text resource.
			Integer messageResource = (Integer) specialTemplate.types.get(message.templateId);
			tmpMessage = context.getResources().getString(messageResource);
		} else {
			MessageTemplate messageTempales = templates.get(message.templateId);
			if (canHtml) { /* get html mail body from assets */
				// The type is changed before launch, so the explicit intent below carries
				// text/html.
				sendIntent.setType("text/html");
				try {
					// For MESSAGE_SEARCH this is the file name MAIL_TEMPLATE_FILE_SEARCH, read
					// whole from assets.
					Object fileName = messageTempales.types.get(MESSAGE_TYPE_HTML);
					tmpMessage = StringUtils.readAssetsFile(context,  fileName.toString());
				} catch (IOException e) {
				}
			} else { /* get message string from resource */		
				Integer messageResource = 0;
				// A target whose name matches shortMessageActivities gets the SHORT resource; any
				// other target gets TEXT.
				if (isShortMessageActivity(info.activityInfo.name)) {
					messageResource = (Integer) messageTempales.types.get(MESSAGE_TYPE_SHORT);
				} else {
					messageResource = (Integer) messageTempales.types.get(MESSAGE_TYPE_TEXT);
				}
				tmpMessage = context.getResources().getString(messageResource);
			}
		}
		
		// The processor runs only when text was found, because every processor calls replace on
		// message.text.
		if (tmpMessage != null) {
			message.text = tmpMessage;
			if (message.templateProcssor != null) {
				message.templateProcssor.process(message);
			}
		}

		// Only the internal entry has a sender. Every other entry becomes an explicit intent aimed
		// at its package and class.
		IMessageSender sender = additionSenders.get(info.activityInfo.name);
		if (sender != null) {
			sender.send(context, message);
		} else {	
			ComponentName name=new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			sendIntent.setComponent(name);
			// Html.fromHtml turns the asset markup into styled text for HTML-capable targets.
			sendIntent.putExtra(Intent.EXTRA_TEXT, canHtml ? Html.fromHtml(message.text) : message.text);
			context.startActivity(sendIntent); 
		}		
	}
	
	/**
	 * Fills placeholders in message.text once the template text has been chosen.
	 */
	private interface ITemplateProcssor {
		public void process(Message message);
	}
	
	/**
	 * Placeholder map for scans: %1% web search URL with the scan filter, %3% image URL, %4%
	 * product name, %6% internal search URL, %7% short home URL.
	 */
	private class ScanSharingMessageTemplateProcessor implements ITemplateProcssor {

		private final Context context;
		private final String upc;
		private final String imageUrl;
		private String productName;
		
		public ScanSharingMessageTemplateProcessor(Context context, String upc, String imgUrl, String productName) {
			super();
			this.context = context;
			this.upc = upc;
			this.imageUrl = imgUrl;
			this.productName = productName;
		}


		@Override
		public void process(Message message) {
			String webSearchSharingUrl = getWebSearchSharingUrl(context, upc);
			// For example, upc "012345" gives the web search URL for 012345 followed by
			// SCAN_TEMPALTE.
			webSearchSharingUrl += SCAN_TEMPALTE;

			String scanUrl = getInternalUrlFor(INTERNAL_URL_SEARCH_COMMAND, upc);
			String template = message.text.replace("%1%", webSearchSharingUrl);		
			template = template.replace("%3%", imageUrl);
			// replace throws NullPointerException on a null replacement. The field keeps "" for
			// later calls.
			if(productName == null) {
				productName = "";
			}
			template = template.replace("%4%", productName);
			template = template.replace("%6%", scanUrl);			
			template = template.replace("%7%", THEFIND_HOME_URL);

			// link is the web URL and picture the image URL, for senders that use them apart from
			// the text.
			message.text = template;
			message.link = webSearchSharingUrl;
			message.picture = imageUrl;
		}		
		
	}

	/**
	 * Reads product_title, merchant_name and product_image from productData. It fills %1% and %6%
	 * from the title's URLs, %2% with the title, %5% with the merchant and %7% with the home URL.
	 */
	private class ProductSharingMessageTemplateProcessor implements ITemplateProcssor {

		private final Context context;
		private final JSONObject productData;
		
		public ProductSharingMessageTemplateProcessor(Context context, JSONObject productData) {
			this.context = context;
			this.productData = productData;
		}

		@Override
		public void process(Message message) {
			String productName;
			try {
				// getString throws JSONException for a missing key. The catch then leaves message
				// as it was, with the raw placeholders and no link or picture.
				productName = productData.getString("product_title");			
				final String merhcantName = productData.getString("merchant_name");
				final String productImage = productData.getString("product_image");	
				final String webSearchUrl = getWebSearchSharingUrl(context, productName);
				final String internalUrl = getInternalUrlFor(INTERNAL_URL_SEARCH_COMMAND, productName);
				
				String template = message.text.replace("%1%", webSearchUrl).replace("%2%", productName)
						.replace("%5%", merhcantName).replace("%6%", internalUrl)
						.replace("%7%", THEFIND_HOME_URL);
				
				message.text = template;
				message.link = webSearchUrl;
				message.picture = productImage;
			} catch (JSONException e) {}
		}		
	}
	
	/**
	 * Fills %1%, %2%, %6% and %7% from the query alone. picture is not set.
	 */
	private class SearchSharingMessageTemplateProcessor implements ITemplateProcssor {

		private final Context context;
		private final String query;
		
		public SearchSharingMessageTemplateProcessor(Context context, String query) {
			this.context = context;
			this.query = query;
		}
		
		@Override
		public void process(Message message) {
			String webSearchSharingUrl = getWebSearchSharingUrl(context, query);
			String internalUrl = getInternalUrlFor(INTERNAL_URL_SEARCH_COMMAND, query);
			String template = message.text.replace("%1%", webSearchSharingUrl);
			template = template.replace("%2%", query);
			template = template.replace("%6%", internalUrl);
			template = template.replace("%7%", THEFIND_HOME_URL);
			
			message.text = template;
			message.link = webSearchSharingUrl;
		}
		
	}

}
