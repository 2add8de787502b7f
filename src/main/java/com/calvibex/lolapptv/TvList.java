/*
 * Hosts the TV list screen, with three fragments for categories, channels and program guide, and
 * receives their clicks through the callbacks it implements. Category clicks pass through the 18+
 * password and search dialogs and are then handed to the channel fragment with checkedCategory.
 * Channel clicks either open the guide panel or launch playback in an external player app.
 * Settings are read from default shared preferences at each decision, and the startApp and
 * startsSettings flags let onResume tell a first launch from a return from settings.
 */
package com.calvibex.lolapptv;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TvList extends AppCompatActivity implements
                Category.CategoryCallback,
                ChannelsList.ChannelsCallback,
                ChannelsList.ChannelsFocusCallback {

    /**
     * Preference keys under which exitApp saves the current category and startsCategoryRun reads
     * it back; the key strings must stay the same for saved values to be found.
     */
    private static final String START_NAME_CATEGORY = "startNmaeCategory";
    private static final String START_URL_CATEGORY = "startURLCategory";
    /**
     * Current category. It is set by startsCategoryRun and by ordinary category clicks, and read
     * by exitApp, which calls equals on shortUrlCategory and so needs it set.
     */
    String shortUrlCategory, nameCategory;
    /**
     * Last clicked channel. onChannelClick compares it by reference to tell a first click from a
     * repeat, and onResume sends it to the guide fragment again.
     */
    OnlainChanal currentChannel = null;

    LinearLayout channelsLayout, epgLayout;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    Category categoryFragment;
    ChannelsList channelsFragment;
    EPGnew epgFragment;
    SharedPreferences preferences;
    Snackbar messageSnackbar;
    Snackbar exitSnackbar;
    /**
     * startsSettings is true while the settings screen opened by startSetting is open; startApp
     * stays true until the first onResume has restored the start category.
     */
    boolean startsSettings, startApp;
    boolean oneClickPlay;
    boolean help;
    boolean proxyOn;
    String entryPass;
    boolean pg18in;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tv_list);
        initCompanents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the guide panel for the remembered channel when the activity returns with the
        // panel still open.
        if (epgLayout.getVisibility() == View.VISIBLE) {
            epgFragment.setOnlainChannel(currentChannel);
        }
        try {
            //Перехват выхода с настроечных параметров
            if (startsSettings == true) {
                // Clearing the flag first makes later resumes skip this block until startSetting
                // sets it again; 18+ visibility and item size are then reapplied because either
                // may have changed in settings.
                startsSettings = false;
                settingCategory();
                settingChannels();

                //Установка параметра ввода пароля по умолчанию - не имеет параметра. При выходе из настроечных
                //параметров приложение сразу запрашивает пароль
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("enter_pass", null);
                editor.apply();
            }

            //Выполняем при запуске приложения
            if (startApp == true) {
                // Applies category settings before startsCategoryRun loads the saved category.
                // Exceptions are caught and ignored, so if one is thrown before startApp is reset,
                // the block runs again on the next resume.
                settingCategory();
                startsCategoryRun();
                startApp = false;
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onBackPressed() {
        // Two-step exit: the first press saves the category and shows the exit snackbar; a second
        // press while that short snackbar is still shown finishes the activity.
        if (exitSnackbar.isShown()) finish();
        else exitApp();
    }

    private void exitApp() {
        SharedPreferences.Editor editor = preferences.edit();
        //Сохраняем текущую категорию, чтобы открыть её при следующем запуске приложения
        if (shortUrlCategory.equals("18")) {
            editor.putString(START_NAME_CATEGORY, "РЕЛИГИОЗНЫЕ");
            editor.putString(START_URL_CATEGORY, "religioznye");
        } else {
            editor.putString(START_NAME_CATEGORY, nameCategory);
            editor.putString(START_URL_CATEGORY, shortUrlCategory);
        }
        editor.apply();

        //Оповещение для повторного нажатия и выхода из приложения
        exitSnackbar = Snackbar.make(findViewById(R.id.tvlist_view), getString(R.string.app_exit_text), Snackbar.LENGTH_SHORT);
        View exitSnackbarView = exitSnackbar.getView();
        exitSnackbarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        exitSnackbar.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The menu key opens settings and consumes the event; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startSetting();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void startSetting() {
        //Перед запуском настроек параметр устанавливается в "". Таким образом при возврате в приложение
        //сразу появится окно ввода пароля. Без данной команды пароль вводится после закрытия настроечных
        //параметров
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("enter_pass", "");
        editor.apply();

        // Tells onResume to reapply settings on return. The settings screen is started by an
        // implicit intent action, so startActivity throws if no activity declares that action.
        startsSettings = true;
        startActivity(new Intent("com.calvibex.lolapptv.SETTINGS"));
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void initCompanents() {
        startsSettings = false;
        // Makes the first onResume restore the saved start category.
        startApp = true;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        channelsLayout = (LinearLayout) findViewById(R.id.channels_layout);
        epgLayout = (LinearLayout) findViewById(R.id.epg_layout);

        //Работаем с фрагментами
        fragmentManager = getFragmentManager();
        // All three fragments are added in one transaction, each into its own container. commit is
        // asynchronous, so the fragments are attached after this method returns.
        fragmentTransaction = fragmentManager.beginTransaction();

        categoryFragment = new Category();
        fragmentTransaction.add(R.id.category_layout, categoryFragment);
        channelsFragment = new ChannelsList();
        fragmentTransaction.add(R.id.channels_layout, channelsFragment);
        epgFragment = new EPGnew();
        fragmentTransaction.add(R.id.epg_layout, epgFragment);
        fragmentTransaction.commit();

        //Закрытие приложения
        exitSnackbar = Snackbar.make(findViewById(R.id.tvlist_view), getString(R.string.app_exit_text), Snackbar.LENGTH_SHORT);
        // Built here so that onBackPressed can call isShown before exitApp has ever run.
        View exitSnackbarView = exitSnackbar.getView();
        exitSnackbarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
    }

    //Обработчик событий нажатия на клавишу категории
    @Override
    public void onCategoryClick(String shortUrlCategory, String nameCategory) {
        // Any category click closes the guide panel first.
        hideEPG();
        // A null URL or name is treated as a request to open settings.
        if((shortUrlCategory != null) && (nameCategory != null)) {
            // The password dialog appears only when pg18in is on and a non-empty password is
            // saved; otherwise 18 falls through to the last branch and opens directly.
            if ((shortUrlCategory.equals("18")) && (preferences.getBoolean("pg18in", false) == true) && (!preferences.getString("entryPass", "").equals(""))) {
                //Если пользователь нажал на кнопку 18+ вызывает окно ввода пароля
                showPassDialog();
            } else if (shortUrlCategory.equals("search")) {
                searchDialog();
            } else {
                // Only this branch records the category for exitApp; the password and search paths
                // load channels without changing these fields.
                this.shortUrlCategory = shortUrlCategory;
                this.nameCategory = nameCategory;
                channelsFragment.checkedCategory(shortUrlCategory, nameCategory);
            }
        } else {
            startSetting();
        }

    }

    private void showPassDialog() {
        final View dialogView = LayoutInflater.from(TvList.this).inflate(R.layout.pass_dialog, null);
        AlertDialog.Builder passDialog = new AlertDialog.Builder(TvList.this, R.style.AppTheme_AlertDialog);
        passDialog.setView(dialogView);

        final EditText inputPass = (EditText) dialogView.findViewById(R.id.editPass);

        passDialog.setTitle(R.string.pass_dialog)
                .setNegativeButton(R.string.button_cancal, null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text must match the saved password exactly. On a match the 18
                        // category loads, but the stored current category is left as it was, so
                        // exitApp still saves the previous one.
                        if (inputPass.getText().toString().equals(preferences.getString("entryPass", ""))) {
                            String shortUrlCategory = "18";
                            String nameCategory = "18+";
                            channelsFragment.checkedCategory(shortUrlCategory, nameCategory);
                        } else {
                            messageSnackbar = Snackbar.make(findViewById(R.id.tvlist_view), getString(R.string.wrong_pass), Snackbar.LENGTH_SHORT);
                            View snackbarView = messageSnackbar.getView();
                            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                            messageSnackbar.show();
                        }
                    }
                }).show();
    }

    private void searchDialog() {
        final View dialogView = LayoutInflater.from(TvList.this).inflate(R.layout.search_dialog, null);
        AlertDialog.Builder searchDialog = new AlertDialog.Builder(TvList.this, R.style.AppTheme_AlertDialog);
        searchDialog.setView(dialogView);

        final EditText searchString = (EditText) dialogView.findViewById(R.id.editSearch);

        searchDialog.setTitle(R.string.search_title)
                    .setNegativeButton(R.string.button_cancal, null)
                    .setPositiveButton(R.string.search_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Empty text does nothing; otherwise the query is sent as a category
                            // URL with the prefix search:, for example typing news sends
                            // search:news.
                            if(!searchString.getText().toString().equals("")) {
                                channelsFragment.checkedCategory("search:"+searchString.getText().toString(), getString(R.string.ctgSearch));
                            }
                        }
                    }).show();
    }

    //Обработчик нажатий на канал
    //Тут проверяю на двойное нажатие или одиночное - зависит от настроек
    //Также запускаю воспроизведение видео
    @Override
    public void onChannelClick(OnlainChanal channel) {
        // With oneClickPlay off, a click on a channel other than currentChannel only selects it
        // and opens its guide, and a second click on the same object plays it. Example: click A
        // shows A's guide, click A again plays it, click B shows B's guide. With oneClickPlay on,
        // every click plays at once.
        if (preferences.getBoolean("oneClickPlay", false)==false && currentChannel!=channel) {
            currentChannel = channel;
            showEPG();
            epgFragment.setOnlainChannel(channel);

            //Проверяю, нужно ли выводить подсказку, что повторное нажатие откроет канал
            if (preferences.getBoolean("help", true) == true) {
                messageSnackbar = Snackbar.make(findViewById(R.id.tvlist_view), getString(R.string.first_click_message), Snackbar.LENGTH_SHORT);
                View snackbarView = messageSnackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                messageSnackbar.show();
            }

        } else {
            currentChannel = channel;
            startPlayChannel(channel);
        }
    }

    private void startPlayChannel(OnlainChanal channel) {
        try {
            // getPackageInfo throws when the player package is not installed, which leads to the
            // install offer; any exception thrown inside playContent, such as a failed
            // startActivity, also ends in that catch.
            PackageInfo pi = getPackageManager().getPackageInfo("org.acestream.media", 0);
            if(pi != null) {
                playContent(channel);
            }
        } catch (Exception e) {
            installAceStreamApp();
        }
    }

    private void installAceStreamApp() {
        messageSnackbar = Snackbar.make(findViewById(R.id.tvlist_view), getString(R.string.install_ace_message), Snackbar.LENGTH_LONG);
        // The snackbar action opens the store through installAceClickListener.
        messageSnackbar.setAction(getString(R.string.install), installAceClickListener);
        messageSnackbar.setActionTextColor(getResources().getColor(R.color.textColorPrimary));
        View snackbarView = messageSnackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        messageSnackbar.show();
    }

    private void playContent(OnlainChanal channel) {

        Intent aceIntent = new Intent();
        aceIntent.setAction(Intent.ACTION_VIEW);

        // There are three launch modes: file-backed channels open a remote URL built from the file
        // name, direct mode gives the channel id to the player's start activity, and proxy mode
        // builds a local HTTP stream URL of type video/mp4 with no fixed component, so any app for
        // that type may open it.
        if (channel.getFromFile()) {
            aceIntent.setComponent(new ComponentName("org.acestream.media", "org.acestream.engine.ContentStartActivity"));
            // substring(4) drops the first four characters of the file name, so abcd12 becomes 12;
            // a shorter name throws, and the catch in startPlayChannel then shows the install
            // prompt.
            aceIntent.setData(Uri.parse("http://loltv.example/livefiles/" + channel.getFileName().substring(4)));
        } else if (preferences.getBoolean("proxyOn", false) == false) {
            aceIntent.setComponent(new ComponentName("org.acestream.media", "org.acestream.engine.ContentStartActivity"));
            aceIntent.setData(Uri.parse("acestream://" + channel.getIdChanal()));
        } else {
            aceIntent.setDataAndType(Uri.parse("http://127.0.0.1:6878/ace/getstream?id=" + channel.getIdChanal() + "&.mp4"), "video/mp4");
        }

        startActivity(aceIntent);
    }

    View.OnClickListener installAceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // If nothing handles the market scheme, startActivity throws and the catch opens
                // the store's web page instead.
                Uri aceUri = Uri.parse("market://search?q=pname:org.acestream.media");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, aceUri);
                startActivity(marketIntent);
            } catch (Exception e) {
                Intent browsInstall = new Intent();
                browsInstall.setAction(Intent.ACTION_VIEW);
                browsInstall.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.acestream.media&hl=ru"));
                startActivity(browsInstall);
            }
        }
    };

    //Когд фокус переходит в на список каналов то это сообщение приходит
    @Override
    public void onChannelsFocus() {
        // Moving focus back to the channel list closes the guide panel.
        hideEPG();
    }

    private void showEPG() {
        //Show EPG block
        Animation animShow = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        epgLayout.startAnimation(animShow);
        epgLayout.setVisibility(View.VISIBLE);
    }

    private void hideEPG() {
        // The check stops the slide-down animation from replaying when the panel is already
        // hidden.
        if (epgLayout.getVisibility() == View.VISIBLE) {
            Animation animHide = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            epgLayout.startAnimation(animHide);
            epgLayout.setVisibility(View.GONE);
        }
    }

    private void settingCategory() {
        // Search inside 18+ is on only when the category is visible (pg18, default true) and
        // pg18in is off; for example pg18 true with pg18in true gives a visible category without
        // search.
        boolean visibility18plus = preferences.getBoolean("pg18", true);
        categoryFragment.setVisibility18plus(visibility18plus);
        if (visibility18plus == true) {
            if (preferences.getBoolean("pg18in", false) == true) {
                categoryFragment.setSerchIn18plus(false);
            } else {
                categoryFragment.setSerchIn18plus(true);
            }
        } else {
            categoryFragment.setSerchIn18plus(false);
        }
    }

    private void settingChannels() {
        //Устанавливаем размер элементов Канал в списке канлов
        String size = preferences.getString("size_item_chanal", getString(R.string.item_size_1));
        channelsFragment.setChannelItemSize(size);
    }

    private void startsCategoryRun() {
        //При запуске приложения устанавливает категории, которые открывались в предыдущий момент
        String startNameCategory = "РАЗВЛЕКАТЕЛЬНЫЕ";
        // A saved URL containing -hd, such as sport-hd, is replaced by the default razvlekatelnie.
        // For the default URL the name is the fixed one; otherwise the saved name is read, or an
        // empty string if none was saved.
        String startURLCategory = preferences.getString(START_URL_CATEGORY, "razvlekatelnie");
        if (startURLCategory.contains("-hd")) startURLCategory = "razvlekatelnie";
        startNameCategory = (startURLCategory.equals("razvlekatelnie")) ? startNameCategory : preferences.getString(START_NAME_CATEGORY, "");
        this.nameCategory = startNameCategory;
        this.shortUrlCategory = startURLCategory;

        // The fields are set before loading so that exitApp can save them even if no category is
        // clicked.
        channelsFragment.checkedCategory(shortUrlCategory, nameCategory);
    }
}
