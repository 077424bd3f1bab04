/*
 * Shows a two-language translation screen: an input box and language spinner, an output box and
 * language spinner, and buttons to translate, speak either text, dictate input, swap languages and
 * share the result. A translation starts from the Translate button, a spinner selection or a
 * dictation result, and goes through startTranslation to a TranslateBing task whose callback fills
 * the output. Each result whose text and languages differ from the last saved one goes into
 * DataHelper, and the host MainActivity is refreshed. Speaking and sharing sound first check
 * connectivity and storage access, then hand off to SpeakBing or SoundDownloaderBing, whose
 * listeners restore the buttons or the UI block.
 */
package com.dravario.motarjim;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dravario.motarjim.database.DataHelper;
import com.dravario.motarjim.entity.Language;
import com.dravario.motarjim.entity.Translation;
import com.dravario.motarjim.network.Connection;
import com.dravario.motarjim.network.OnSoundDownloadListener;
import com.dravario.motarjim.network.OnSpeakListener;
import com.dravario.motarjim.network.OnTranslationListener;
import com.dravario.motarjim.network.SoundDownloaderBing;
import com.dravario.motarjim.network.SpeakBing;
import com.dravario.motarjim.network.TranslateBing;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Must be hosted by MainActivity, because startTranslation and the result callback cast
 * getActivity() to it.
 */
public class FragmentDefault extends Fragment implements View.OnClickListener
{
	Spinner inputLanguage;
	Spinner outputLanguage;
	/**
	 * Backs both spinners, so a spinner's selected position is also an index into this list.
	 */
	ArrayList<Language> languageList;
	TranslateBing translator;
	Button btTranslate;
	ImageButton btInputListen;
	ImageButton btOutputListen;
	ImageButton btSpeech;
	ImageButton btChange;
	ImageButton btOutputShare;
	EditText inputText;
	TextView outputText;
	ProgressBar inputSpeaking;
	ProgressBar outputSpeaking;
	private RelativeLayout layoutInputText;
	private RelativeLayout layoutOutputText;
	private RelativeLayout waitOutputText;
	RelativeLayout blockUi;
	/**
	 * Created in onCreateView and used only to store translations that isANewText accepts.
	 */
	DataHelper database;
	
	/**
	 * Matched in onActivityResult to pick out the speech recognizer's reply.
	 */
	int VOICE_REQUEST_CODE = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// View lookups must come before the adapters and listeners below, which use these fields.
		View rootView = inflater.inflate(R.layout.fragment_default, container, false);
		layoutInputText = rootView.findViewById(R.id.layoutInputText);
		layoutOutputText = rootView.findViewById(R.id.layoutOutputText);
		waitOutputText = rootView.findViewById(R.id.waitOutputText);
		inputLanguage = rootView.findViewById(R.id.inputLanguage);
		outputLanguage = rootView.findViewById(R.id.outputLanguage);
		btInputListen = rootView.findViewById(R.id.btInputListen);
		btOutputListen = rootView.findViewById(R.id.btOutputListen);
		btSpeech = rootView.findViewById(R.id.btSpeech);
		btChange = rootView.findViewById(R.id.btChange);
		btOutputShare = rootView.findViewById(R.id.btOutputShare);
		inputText = rootView.findViewById(R.id.inputText);
		outputText = rootView.findViewById(R.id.outputText);
		btTranslate = rootView.findViewById(R.id.btTranslate);
		inputSpeaking = rootView.findViewById(R.id.inputSpeaking);
		outputSpeaking = rootView.findViewById(R.id.outputSpeaking);
		// Both adapters wrap this same list, so the same position means the same Language in
		// either spinner.
		languageList = Language.getCollection(getActivity());
		LanguageAdapter inputAdapter = new LanguageAdapter(getActivity(), R.layout.row_language, languageList);
		LanguageAdapter outputAdapter = new LanguageAdapter(getActivity(), R.layout.row_language, languageList);
		
		inputLanguage.setAdapter(inputAdapter);
		outputLanguage.setAdapter(outputAdapter);
		
		// The last languages kept by Tradutor are restored before the listeners are attached; an
		// unknown code selects position 0.
		setInputLanguage(Tradutor.getInstance().getLastInputLanguage());
		setOutputLanguage(Tradutor.getInstance().getLastOutputLanguage());
		
		setOnInputLanguageSelected();
		setOnOutputLanguageSelected();
		btTranslate.setOnClickListener(this);
		btSpeech.setOnClickListener(this);
		btInputListen.setOnClickListener(this);
		btOutputListen.setOnClickListener(this);
		btChange.setOnClickListener(this);
		btOutputShare.setOnClickListener(onShareClick);
		// The database helper is created after the click listeners, so the translation callback is
		// the first place that uses it.
		database = new DataHelper(getActivity());
		
		hideKeyboard();

		blockUi = rootView.findViewById(R.id.blockUi);
		
		
		return rootView;
	}
	/**
	 * Shows the blockUi overlay while a sound is fetched for sharing; the downloader's listener
	 * hides it again.
	 */
	public void blockUI()
	{
		blockUi.setVisibility(View.VISIBLE);
	}
	public void unblockUI()
	{
		blockUi.setVisibility(View.GONE);
	}
	/**
	 * Fills both spinners, using the same row layout for the closed spinner and its drop-down.
	 */
	public class LanguageAdapter extends ArrayAdapter<Language>
	{
		ArrayList<Language> list;
		public LanguageAdapter(Context context, int res, ArrayList<Language> objects)
		{
			super(context, res, objects);
			list = objects;
			
			
		}
		@Override
        public Language getItem(int pos) 
		{
            return list.get(pos);
        }
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
	        return getCustomView(position, convertView, parent);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        return getCustomView(position, convertView, parent);
	    }
	    /**
	     * Inflates a new row on every call and never reuses convertView. The row's tag holds its
	     * Language, which the spinner listeners read back.
	     */
	    public View getCustomView(int position, View convertView, ViewGroup parent) 
	    {

	        Language lang = getItem(position);
	        View row = getActivity().getLayoutInflater().inflate(R.layout.row_language, parent, false);
	        ViewHolder holder = new ViewHolder();
	        holder.flag = row.findViewById(R.id.imgFlag);
	        holder.name = row.findViewById(R.id.languageName);
	        row.setTag(lang);
        	holder.flag.setImageBitmap(lang.getIcon(getActivity()));
        	holder.name.setText(lang.getName());
	        
	        return row;
	    }
	    class ViewHolder
		{
			ImageView flag;
			TextView name;
		}
		
	}
	/**
	 * Tests only that the external storage directory can be read and written right now; no runtime
	 * permission API is consulted.
	 */
	public boolean hasWriteExternalStoragePermission()
    {
    	return Environment.getExternalStorageDirectory().canRead() &&
    			Environment.getExternalStorageDirectory().canWrite();
    }
	
	/**
	 * Downloads speech for the current output text in the output language, then offers the file to
	 * other apps through a chooser.
	 */
	public void shareSound()
	{
		SoundDownloaderBing downloader = new SoundDownloaderBing(getActivity());
		downloader.setListener(new OnSoundDownloadListener()
		{
			
			@Override
			public void onFail()
			{
				// The overlay is removed before the activity check, so it is hidden even when the
				// fragment has been detached.
				unblockUI();
				if(getActivity() != null)
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_download_fail), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onComplete(File file)
			{
				unblockUI();
				Log.e("FILEEEE",file.getAbsolutePath());
				if(getActivity() == null)
					return;
				
				// The receiving app reads the file through the app's FileProvider, with read access.
				Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("audio/*");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				String message =  getActivity().getResources().getString(R.string.lbl_share_sound);
				startActivity(Intent.createChooser(share, message));
			}
		});
		// Text and language are set before execute so the task works on the output as it is at
		// this moment.
		downloader.setText(getTranslatedText());
		downloader.setLanguage(getOutputLanguage().getCode());
		downloader.execute();
	}
	
	/**
	 * Linear search over languageList; an unmatched code (or one not in the list) yields 0, the
	 * first language, rather than an error.
	 */
	public int getLanguagePositionByCode(String code)
	{
		int i = 0;
		for(i = 0; i < languageList.size(); i++)
		{
			Language language = languageList.get(i);
			if(language.getCode().equals(code))
			{
				return i;
			}
		}
		return 0;
	}
	/**
	 * Writes to the output view, not the input box; getText reads the input.
	 */
	public void setText(String text)
	{
		outputText.setText(text);
	}
	public String getTranslatedText()
	{
		return outputText.getText().toString();
	}
	public String getText()
	{
		return inputText.getText().toString();
	}
	/**
	 * Relies on the spinner and languageList sharing positions.
	 */
	public Language getInputLanguage()
	{
		int position = inputLanguage.getSelectedItemPosition();
		return languageList.get(position);
	}
	/**
	 * setSelection may make the spinner fire its listener, which stores the choice in Tradutor and
	 * starts a translation.
	 */
	public void setInputLanguage(String lang)
	{
		int position = getLanguagePositionByCode(lang);
		inputLanguage.setSelection(position);	
	}
	public void setOutputLanguage(String lang)
	{
		int position = getLanguagePositionByCode(lang);
		outputLanguage.setSelection(position);
	}
	public Language getOutputLanguage()
	{
		int position = outputLanguage.getSelectedItemPosition();	
		return languageList.get(position);
	}
	public void setOnInputLanguageSelected()
	{
		inputLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Language lang;
				try 
				{
					// A missing view or a tag that isn't a Language throws here; the selection is
					// then ignored without updating the button or Tradutor.
					lang = (Language)view.getTag();
				} catch (Exception e) 
				{
					Log.d("Erro SELECIONANDO","1");
					return;
				}
				// The listen button appears only for languages that report themselves
				// pronounceable.
				if(lang.isPronounceable())
				{
					btInputListen.setVisibility(View.VISIBLE);
				}
				else
				{
					btInputListen.setVisibility(View.GONE);
				}
				
				Tradutor.getInstance().setLastInputLanguage(lang.getCode());
				
				// Every selection change retranslates; startTranslation itself does nothing when
				// offline (beyond a toast) or when the input is blank.
				startTranslation();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	/**
	 * Same flow as the input spinner, but for the output language and its listen button.
	 */
	public void setOnOutputLanguageSelected()
	{
		outputLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Language lang;
				try 
				{
					lang = (Language)view.getTag();
				} catch (Exception e) 
				{
					Log.d("Erro SELECIONANDO","1");
					return;
				}
				if(lang.isPronounceable())
				{
					btOutputListen.setVisibility(View.VISIBLE);
				}
				else
				{
					btOutputListen.setVisibility(View.GONE);
				}
				
				Tradutor.getInstance().setLastOutputLanguage(lang.getCode());
				
				startTranslation();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	/**
	 * Languages and input of the last translation saved to the database, compared by isANewText to
	 * avoid saving the same one twice.
	 */
	String lastInputLanguage;
	String lastOutputLanguage;
	String lastInputText;

	/**
	 * Opens a menu from the share button to share the translated text as plain text or as a sound
	 * file.
	 */
	View.OnClickListener onShareClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			PopupMenu popup = new PopupMenu(getActivity(), btOutputShare);
			try
			{
			    // Reaches the popup's private helper by reflection to force icons to show; any
			    // failure is swallowed and the menu shows without icons.
			    Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
			    fMenuHelper.setAccessible(true);
			    Object menuHelper = fMenuHelper.get(popup);
			    Class[] argTypes = new Class[]{boolean.class};
			
			    menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
			}
			catch (Exception e) {}
			
			popup.getMenuInflater().inflate(R.menu.share_menu, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					switch(item.getItemId()){
						case R.id.shareText:
						{
					        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					        sharingIntent.setType("text/plain");
				            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getTranslatedText());
				            String message =  getResources().getString(R.string.lbl_share_text);
				            startActivity(Intent.createChooser(sharingIntent, message));
						}
						break;
						case R.id.shareSound:
						{
							// The UI is blocked first and is only released here on the offline
							// path or later by the downloader's listener.
							blockUI();
							if(!Connection.checkOnlineState(getActivity()))
							{
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_internet_miss), Toast.LENGTH_SHORT).show();
								unblockUI();
							}
							else if(hasWriteExternalStoragePermission())
							{
								shareSound();
							}
							else
							{
								// Each action asks with its own request code: sharing sound here,
								// and input and output sound in playInput and playOutput.
								ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MainActivity.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
							}
						}
						break;
					}
					return true;
				}
			});
			popup.show();
		}
	};
	
	/**
	 * Returns null unless both the input and the translated text contain non-whitespace, so blank
	 * results are never saved.
	 */
	public Translation getTranslation()
	{
		Translation t = null;
		
		Language inputLanguage = getInputLanguage();
		Language outputLanguage = getOutputLanguage();
		String inputText = getText();
		String outputText = getTranslatedText();
		
		if(inputText != null && !inputText.trim().equals("") && outputText != null && !outputText.trim().equals(""))
		{
			t = new Translation();
			t.setLanguageInput(inputLanguage.getCode());
			t.setLanguageOutput(outputLanguage.getCode());
			t.setTextInput(inputText);
			t.setTextOutput(outputText);
		}
		
		return t;
	}
	/**
	 * True if nothing has been saved yet or any of the three values changed. Example: after
	 * "hello" en→pt is saved, a second identical result gives false, while changing the output to
	 * es gives true.
	 */
	public boolean isANewText()
	{
		return (lastOutputLanguage == null ||
				lastInputLanguage == null ||
				lastInputText == null ||
				!lastOutputLanguage.equals(getOutputLanguage().getCode()) ||
				!lastInputLanguage.equals(getInputLanguage().getCode()) ||
				!lastInputText.equals(getText()));
	}
	/**
	 * Shows a toast when offline, ignores blank input, and otherwise logs an analytics event,
	 * shows the wait overlay and runs a TranslateBing task.
	 */
	public void startTranslation()
	{ 		
		if(!Connection.checkOnlineState(getActivity()))
		{
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_internet_miss), Toast.LENGTH_SHORT).show();
		}
		else if(getText() != null && !getText().trim().equals(""))
		{
		    // The event label joins the two codes with a hyphen, for example "en-pt".
		    EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		    easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
		            "translation",  // Event action (required)
		            getInputLanguage().getCode()+"-"+getOutputLanguage().getCode(),   // Event label
		            null)            // Event value
		        .build());
		    
			waitOutputText.setVisibility(View.VISIBLE);
			MainActivity activity = (MainActivity)getActivity();
			// The interstitial is requested before the translation task starts, on each
			// translation that passes the checks above.
			activity.showInterstitial();
			translator = new TranslateBing(getActivity());
			translator.setCallback(new OnTranslationListener()
			{
				@Override
				public void onResult(String text)
				{
					// The output must be set before getTranslation, which reads it back from the
					// view.
					setText(text);
					Translation t = getTranslation();
					// The last-values fields are updated only after a save, so a result that isn't
					// saved doesn't change what counts as new.
					if(t != null && isANewText())
					{
						database.addTranslation(t);
						MainActivity activity = (MainActivity)getActivity();
						if(activity != null)
						{
							activity.refresh();
						}
						lastOutputLanguage = getOutputLanguage().getCode();
						lastInputLanguage = getInputLanguage().getCode();
						lastInputText = getText();
					}
					waitOutputText.setVisibility(View.GONE);	
				}
				
				@Override
				public void onFail()
				{
					// The wait overlay is hidden whether or not the fragment is still attached.
					if(getActivity() != null)
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_translation_fail), Toast.LENGTH_SHORT).show();
					waitOutputText.setVisibility(View.GONE);
				}
			});
			// Languages and text are read at start time; later edits don't affect the running
			// task.
			translator.setLanguageInput(getInputLanguage().getCode());
			translator.setLanguageOutput(getOutputLanguage().getCode());
			translator.setText(getText());
			translator.execute();		
		}
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.btTranslate:
			hideKeyboard();
			startTranslation();
			break;
		case R.id.btInputListen:
			playInput();
			break;
		case R.id.btSpeech:
			startVoiceRecognitionActivity();
			break;
		case R.id.btOutputListen:
			playOutput();
			break;
		case R.id.btChange:
			{
				// The codes are read before either spinner changes, so the second setSelection
				// still uses the original input code.
				String in = getInputLanguage().getCode();
				String out = getOutputLanguage().getCode();
				setInputLanguage(out);
				setOutputLanguage(in);
			}
			break;
		}
	}
	
	/**
	 * Checks connectivity, then storage access, before speaking the input text; otherwise it asks
	 * for write permission.
	 */
	public void playInput()
	{
		if(!Connection.checkOnlineState(getActivity()))
		{
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_internet_miss), Toast.LENGTH_SHORT).show();
		}
		else if(hasWriteExternalStoragePermission())
		{
			playInputSound();
		}
		else
		{
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MainActivity.MY_PERMISSIONS_WRITE_INPUT_SOUND);
		}
	}
	public void playInputSound()
	{
		// Swaps the listen button for a progress bar until the listener reports completion or
		// failure.
		inputSpeaking.setVisibility(View.VISIBLE);
		btInputListen.setVisibility(View.GONE);
		// Takes the fragment itself, unlike the translator and downloader, which take the
		// activity.
		SpeakBing speak = new SpeakBing(FragmentDefault.this);
		speak.setLanguage(getInputLanguage().getCode());
		speak.setListener(new OnSpeakListener()
		{
			@Override
			public void onFail()
			{
				if(getActivity() != null)
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_download_fail), Toast.LENGTH_SHORT).show();
				inputSpeaking.setVisibility(View.GONE);
				btInputListen.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onComplete()
			{
				inputSpeaking.setVisibility(View.GONE);
				btInputListen.setVisibility(View.VISIBLE);
			}
		});
		speak.setText(getText());
		speak.play();
	}
	public void playOutput()
	{
		if(!Connection.checkOnlineState(getActivity()))
		{
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_internet_miss), Toast.LENGTH_SHORT).show();
		}
		else if(hasWriteExternalStoragePermission())
		{
			playOutputSound();
		}
		else
		{
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MainActivity.MY_PERMISSIONS_WRITE_OUTPUT_SOUND);
		}
	}
	
	/**
	 * Mirror of playInputSound for the output side, speaking the translated text in the output
	 * language.
	 */
	public void playOutputSound()
	{
		outputSpeaking.setVisibility(View.VISIBLE);
		btOutputListen.setVisibility(View.GONE);
		SpeakBing speak = new SpeakBing(FragmentDefault.this);
		speak.setLanguage(getOutputLanguage().getCode());
		speak.setListener(new OnSpeakListener()
		{
			@Override
			public void onFail()
			{
				if(getActivity() != null)
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.txt_download_fail), Toast.LENGTH_SHORT).show();		
				outputSpeaking.setVisibility(View.GONE);
				btOutputListen.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onComplete()
			{
				outputSpeaking.setVisibility(View.GONE);
				btOutputListen.setVisibility(View.VISIBLE);
			}
		});
		speak.setText(outputText.getText().toString());
		speak.play();
	}
	/**
	 * Uses the input box's window token, so the view must already be created.
	 */
	public void hideKeyboard()
	{
		 InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
	}
	/**
	 * Gives the input room while the keyboard is open: the output block is hidden and the
	 * Translate button moves to the bottom of its parent.
	 */
	public void onKeyboardShow()
	{
		RelativeLayout.LayoutParams btActionParams = (RelativeLayout.LayoutParams) btTranslate.getLayoutParams();
		layoutOutputText.setVisibility(View.GONE);
		// A value of 0 drops the vertical-centre rule so that the bottom alignment takes effect.
		btActionParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		btActionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
	}
	/**
	 * Reverses onKeyboardShow: output visible again and the button centred vertically.
	 */
	public void onKeyboardHidden()
	{
		RelativeLayout.LayoutParams btActionParams = (RelativeLayout.LayoutParams) btTranslate.getLayoutParams();	
		layoutOutputText.setVisibility(View.VISIBLE);
		btActionParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		btActionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
	}
	/**
	 * Launches the platform speech recognizer with a free-form model, in the input language when
	 * its code is non-empty.
	 */
	private void startVoiceRecognitionActivity()
	{
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			String language = getInputLanguage().getCode();
			// The free-form language model, with the input language when its code is set.
			if(language != null && !language.equals(""))
			{
				try
				{
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
					intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", language);
					
				} catch (Exception e) {
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				}
			}
			else
			{
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				
			}
			
			
			
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.label_speech));
			 
			// The reply comes back to onActivityResult under VOICE_REQUEST_CODE.
			startActivityForResult(intent, VOICE_REQUEST_CODE);
		 }
		 catch (Exception e) {
			// Any failure to build or start the recognizer, such as no app handling the intent,
			// ends in this dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.voice_api_missing_title);
			builder.setMessage(R.string.voice_api_missing_text);
			builder.setPositiveButton("OK", null);
			builder.show();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == VOICE_REQUEST_CODE && resultCode == android.app.Activity.RESULT_OK) 
        {
            // Take the first of the strings the recognition
            // engine thought it heard as the new input
            ArrayList<String> matches = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Clears the output view first, so a translation from before the dictation is not left
            // showing.
            setText("");
            // An empty result list also empties the input and starts no translation.
            if(matches.size() > 0)
            {
            	 String result = matches.get(0);
            	 inputText.setText(result);
            	 startTranslation();
            }
            else
            {
            	inputText.setText("");
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
}
