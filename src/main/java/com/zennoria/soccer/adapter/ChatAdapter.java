/*
 * Adapter for a chat list showing one channel's messages, which are kept oldest first in a
 * JSONArray and shown newest first. setMensajes replaces the whole array, while addMensaje appends
 * live messages or marks the user's own sent messages as received. getView draws each row. Its
 * translate button creates a TranslateItem, which requests a translation through SoccerProvider.
 * Progress is tracked in translating and translated, keyed by message id plus language code, and
 * the results are stored in translations, keyed by message id alone. notifyDataSetChanged clears
 * the cached target language, so each refresh reads the language preference again.
 */
package com.zennoria.soccer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennoria.Application;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {
	private SoccerDateUtil sdu;
	/**
	 * Hash of the content last passed to setMensajes, used to skip redraws when nothing changed.
	 */
	private int lastHash = -1;
	private String canal;
	public JSONArray mensajes;
	private SoccerProvider provider;
	/**
	 * translated and translating hold translation ids (see getTranslationItemId), while
	 * translations is keyed by the plain message id.
	 */
	private ArrayList<String> translated;
	private ArrayList<String> translating;
	private HashMap<String, JSONObject> translations;
	public String toLanguage;
	
	public void setMensajes(JSONArray mensajes) {
		// A null set counts as hash 0. When the last hash is 0, the next array is always applied,
		// so after setMensajes(null) even identical content triggers a refresh.
		int hash = mensajes==null ? 0 : mensajes.toString().hashCode();	// null data sets can't be hashed
		if (lastHash == 0 || lastHash != hash) {
			lastHash = hash;
			this.mensajes = mensajes;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * After this call addMensaje ignores everything until setCanal is called again. getView
	 * rebuilds the helper collections lazily, and provider is kept.
	 */
	public void clear() {
		mensajes = null;
		canal = null;
		sdu = null;
		if (translated!=null) translated.clear();
		translated = null;
		if (translating!=null) translating.clear();
		translating = null;
		if (translations != null) translations.clear();
		translations = null;
	}

	/**
	 * mensaje is a JSON string, and messages for other channels are dropped. When a message
	 * arrives from this device, it echoes one already in the list: the entry with the same tiempo
	 * and device_id is marked received instead of a copy being appended. The method does not
	 * redraw the list; the caller has to do that. Malformed JSON is logged and ignored.
	 */
	public void addMensaje(String mensaje, boolean received) {
		if (canal==null) return;
		try {
			JSONObject o = new JSONObject(mensaje);
			if (canal.equals(o.getString("canal"))) {
				Boolean isMine = Application.getCachedDeviceId().equals(o.getString("device_id"));
				if (received && isMine) {
					long tiempo = o.getLong("tiempo");
					for (int i=0; i<mensajes.length(); i++) {
						o = mensajes.getJSONObject(i);
						if (o.getLong("tiempo")==tiempo && o.getString("device_id").equals(Application.getCachedDeviceId())) {
							o.put("received", true);
							mensajes.put(i, o);
							break;
						}
					}
				} else {
					mensajes.put(o);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setCanal(String canal) {
		this.canal = canal;
	}

	public String getCanal() {
		return canal;
	}

	/**
	 * Creates an empty array on first use so other code does not meet a null mensajes after a
	 * count.
	 */
	public int getCount() {
		if (mensajes==null) mensajes = new JSONArray();
		return mensajes.length();
	}

	/**
	 * Positions run in reverse: with 5 messages, position 0 maps to index 4, the newest. A bad
	 * index is logged and returns null.
	 */
	public Object getItem(int position) {
		JSONObject o=null;
		try {
			o = mensajes.getJSONObject(mensajes.length() - position - 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends the language code to the message id: message "123" with language "en" gives "123en".
	 * onJSONRetrieved removes the last two characters to get the message id back.
	 */
	public String getTranslationItemId(Context context, JSONObject item) {
		if (toLanguage==null) {
			toLanguage = SoccerUtils.getSupportedLanguage(SoccerUtils.getPreferences(context), context);
		}
		return item.optString("id")+toLanguage;
	}
	
	@Override
	public void notifyDataSetChanged() {
		toLanguage = null;
		super.notifyDataSetChanged();
	}
	
	/**
	 * Helpers are created lazily from the parent's context, and convertView is reused. A device_id
	 * of "ws" marks a message from the app, which shows the app name as the nick. The "new" badge
	 * shows when tiempo, in epoch seconds, is no more than 10 seconds old.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = (JSONObject) getItem(position);
		if (item == null) return convertView;
		Context context = parent.getContext(); 
		if (sdu==null) sdu = new SoccerDateUtil(context);
		if (provider==null) provider = new SoccerProvider(context, new Bundle());
		if (translated==null) translated = new ArrayList<String>(); 
		if (translating==null) translating = new ArrayList<String>(); 
		if (translations==null) translations = new HashMap<String, JSONObject>(); 

		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.chat_list_item, null);
		}
		boolean isMine = item.optString("device_id").equals( Application.getDeviceId(context) );
		boolean isFromApp = !isMine && item.optString("device_id").equals("ws");
		int nickColor = SoccerUtils.getThemeColor(context, isMine?R.attr.chat_ownnick:(isFromApp?R.attr.chat_nickapp:R.attr.chat_nick));
		int textColor = SoccerUtils.getThemeColor(context, isMine?R.attr.actionbar_textcolor:R.attr.default_textcolor);
		convertView.setBackgroundResource(SoccerUtils.getThemeResource(context, isMine?R.attr.chatMessageOut:R.attr.chatMessageIn));
		
		TextView tv = (TextView) convertView.findViewById(R.id.mensajeNick);
		tv.setText(isFromApp ? parent.getContext().getString(R.string.app_name) : item.optString("nick"));
		tv.setTextColor(nickColor);
		ImageView miIm = (ImageView) convertView.findViewById(R.id.mensajeOk);
		miIm.setImageResource(item.optBoolean("received") ? R.drawable.ic_ok : (isMine ? R.drawable.ic_outgoing : R.drawable.ic_incoming));
		((TextView) convertView.findViewById(R.id.mensajeFecha)).setText(sdu.getTextoDiferencia(item.optLong("tiempo")));

		tv = (TextView) convertView.findViewById(R.id.mensajeCuerpo);
		setBodyText(tv, item.optString("texto"));
		tv.setTextColor(textColor);
		convertView.findViewById(R.id.mensajeNuevo).setVisibility((System.currentTimeMillis() / 1000L - item.optLong("tiempo") <= 10) ? View.VISIBLE : View.GONE);
		// A message without an "extra" object throws here, and the language and app views become
		// INVISIBLE, which keeps their space in the layout.
		try {
			JSONObject extra = item.getJSONObject("extra");
			View v = convertView.findViewById(R.id.mensajeIdioma);
			((ImageView) v).setImageResource(SoccerUtils.langId(context, extra.optString("lang")));	// usamos ids de soccer
			v.setTag(extra.optString("lang"));
			v.setVisibility(View.VISIBLE);
			v = convertView.findViewById(R.id.mensajeApp);
			// quitar los caracteres d y p de la versión
			((TextView)v).setText(extra.optString("app").replaceAll("[dp]", ""));
			v.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			convertView.findViewById(R.id.mensajeIdioma).setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.mensajeApp).setVisibility(View.INVISIBLE);
		}
		
		// translate functionality
		String tid = getTranslationItemId(context, item);
		View iv = convertView.findViewById(R.id.mensajeTraducir);
		// The translate button is hidden for own messages and for messages marked received.
		iv.setVisibility(isMine || item.optBoolean("received") ? View.GONE : View.VISIBLE);
		iv.setOnClickListener(clickTranslate);
		// The position is stored as a string tag, which clickTranslate parses back to find the
		// message.
		iv.setTag(position+"");
		convertView.findViewById(R.id.mensajeProgreso).setVisibility(translating.contains(tid) ? View.VISIBLE : View.GONE);
		JSONObject translation = translations.get(item.optString("id"));
		// Messages without an id never show a translation. The "text" array is joined into a
		// single string before it is displayed.
		if (translation == null || item.optString("id").equals("")) {
			convertView.findViewById(R.id.mensajeTraduccion).setVisibility(View.GONE);
		} else {
			try {
				convertView.findViewById(R.id.mensajeTraduccion).setVisibility(View.VISIBLE);
				JSONArray ar = translation.getJSONArray("text");
				String transl = "";
				for (int i = 0; i < ar.length(); i++) {
					transl += ar.getString(i);
				}
				setBodyText(convertView.findViewById(R.id.mensajeTraduccionTexto), transl);
			} catch (Exception e) {
			}
		}
		
		return convertView;
	}
	
	private void setBodyText(View v, String s) {
		int p = s.indexOf("@");
		if (p < 0) {
			((TextView) v).setText(s);
			return;
		}
		try {
			SpannableStringBuilder sb = new SpannableStringBuilder( s );
			StyleSpan b = new StyleSpan(android.graphics.Typeface.BOLD);
			if (p>=0) {
				int p2 = p + 1;
				while (p2 < s.length()) {
					char c = s.charAt(p2);
					if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
						p2++;
					} else {
						break;
					}
				}
				if (p2>s.length()) p2 = s.length();
				sb.setSpan(b, p, p2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			((TextView) v).setText(sb);
		} catch (Exception e) {
			if (Application.debug) e.printStackTrace();
			((TextView) v).setText(s);
		}
	}
	
	/**
	 * The constructor sends the request itself; nothing else is called on the object. It returns
	 * early if the translation id is already in progress or done. The source language comes from
	 * extra.lang, or is empty when that is missing. If the request throws, the item is never
	 * marked as translating.
	 */
	private class TranslateItem implements JSONAsyncActivity {
		private int JSON_TRANSLATION=1; 
		private Context context;
		private JSONObject item;
		
		public TranslateItem(Context context, JSONObject item) {
			this.context = context;
			this.item = item;
			String tid = getTranslationItemId(context, item);
			if (translating.contains(tid) || translated.contains(tid)) return;
			String text = item.optString("texto");
			String from, to = SoccerUtils.getSupportedLanguage(SoccerUtils.getPreferences(context), context);
			if (item.has("extra")) {
				try {
					from = item.getJSONObject("extra").getString("lang");
				} catch (Exception e) {
					from="";
				}
			} else {
				from="";
			}
			try {
				// Only the message text is URL-encoded; the language codes and the id are added as
				// they are.
				provider.syncJSONURL(this, JSON_TRANSLATION, "lib/translate.php?tx="+Uri.encode(text)+"&fl="+from+"&tl="+to+"&id="+tid);
			} catch (Exception e) {
				return;
			}
			// Marking the id as in progress and refreshing shows the spinner on the row.
			translating.add(tid);
			ChatAdapter.this.notifyDataSetChanged();
		}

		/**
		 * Removing the id from translating lets the user retry, and the toast reports the failure.
		 */
		public void onJSONFailed(int id, String msg) {
			translating.remove(getTranslationItemId(context, item));
			ChatAdapter.this.notifyDataSetChanged();
			Resources res = context.getResources();
			Toast.makeText(context, res.getString(R.string.message_without_information)+". "+res.getString(R.string.try_again), Toast.LENGTH_SHORT).show();
		}

		/**
		 * Expects {"id": ..., "translation": {"code", "text" or "message"}}. Any parse error,
		 * including a missing field, falls through to onJSONFailed.
		 */
		public void onJSONRetrieved(int id, String json) {
			JSONObject o;
			try {
				o = new JSONObject(json);
				JSONObject t = o.getJSONObject("translation");
				// A non-200 code shows the message and ends the spinner, so the message can be
				// translated again.
				if (t.getInt("code") != 200) {
					translating.remove(getTranslationItemId(context, item));
					ChatAdapter.this.notifyDataSetChanged();
					Toast.makeText(context, t.getString("message"), Toast.LENGTH_SHORT).show();
				} else {
					// The id comes from the response, which echoes the one that was sent, so a
					// language change meanwhile does not alter which entry is updated.
					String tid = o.optString("id");
					String mid = tid.substring(0, tid.length()-2);
					translating.remove(tid);
					translated.add(tid);
					translations.put(mid, t);
					ChatAdapter.this.notifyDataSetChanged();
				}
			} catch (Exception e) {
				if (Application.debug) Log.d("debug", "debug: translation error. result="+json);
				onJSONFailed(id, json);
			}
		}
	}	

	/**
	 * Reads the row position back from the tag and starts a TranslateItem. The provider's
	 * callbacks keep the request going without holding a reference to the item.
	 */
	private View.OnClickListener clickTranslate = new View.OnClickListener() {
		public void onClick(View v) {
			int position = Integer.valueOf(v.getTag()+"");
			JSONObject o = (JSONObject) getItem(position);
			new TranslateItem(v.getContext(), o);
		}
	};

}
