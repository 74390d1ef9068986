/*
 * Builds the browser start page as one scrollable column and adds it to the activity's viewport.
 * The column holds a header row, a themed hero banner, a search bar, a grid of service cards read
 * from the bundled catalog.json asset, two shortcut cards and a footer. The small helpers (label,
 * icon, space) create the styled text, glyphs and margins that show and the card builders reuse.
 * Each tappable card pairs bind on the card with decorative on its inner views, so a screen reader
 * announces the whole card as one button with one spoken label. The accent colour is fixed when
 * the object is constructed, so a later theme change needs a new instance.
 */
package kr.garlarix.browser;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the start page shown in the content viewport. */
final class BrowserHome {
  /**
   * Supplies context, resources, assets, the theme index, navigation and the viewport that
   * receives the page.
   */
  final MainActivity activity;
  /**
   * Read once from ACCENTS using the theme index at construction time, so later theme changes are
   * not picked up by this instance.
   */
  final int accent;
  /**
   * ink colours titles and muted colours captions, fallback messages and the footer.
   */
  final int ink = 0xff1b2937, muted = 0xff657383;
  /**
   * activity.theme must be a valid index into ACCENTS, or construction throws.
   */
  BrowserHome(MainActivity activity) { this.activity=activity; accent=MainActivity.ACCENTS[activity.theme]; }

  TextView label(String text, int sp, int color, boolean bold) {
    TextView view=activity.text(text,sp,color);
    // Drops the font's extra top and bottom padding, so vertical spacing comes only from the
    // margins set through space.
    view.setIncludeFontPadding(false);
    view.setFontFeatureSettings("kern");
    // Bold text uses the medium-weight sans-serif family rather than Typeface.BOLD.
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }
  /**
   * Square glyph view with sides of size passed through activity.dp. It is hidden from
   * accessibility because the enclosing card carries the spoken label.
   */
  ImageView icon(String key,int color,int size){ImageView view=new ImageView(activity);view.setImageDrawable(new BrowserStyle.Glyph(key,color));view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);view.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(size),activity.dp(size)));return view;}
  /**
   * Only the top margin goes through activity.dp. width and height are used as given, so callers
   * pass MATCH_PARENT or WRAP_CONTENT constants.
   */
  LinearLayout.LayoutParams space(int width,int height,int top){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(width,height);params.topMargin=activity.dp(top);return params;}
  // On narrow screens or with large fonts the caption moves below the heading row.
  void heading(LinearLayout parent,String number,String title,String caption){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);TextView badge=label(number,11,accent,true);badge.setGravity(Gravity.CENTER);badge.setBackground(activity.rounded(BrowserStyle.mix(accent,0xffffffff,.9f),9));badge.setMinHeight(activity.dp(29));badge.setPadding(0,activity.dp(7),0,activity.dp(7));row.addView(badge,new LinearLayout.LayoutParams(activity.dp(29),ViewGroup.LayoutParams.WRAP_CONTENT));TextView text=label(title,18,ink,true);text.setPadding(activity.dp(9),0,0,0);row.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));boolean compact=activity.getResources().getConfiguration().screenWidthDp<360||activity.getResources().getConfiguration().fontScale>1.15f;if(caption!=null&&!compact)row.addView(label(caption,10,muted,false));parent.addView(row,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,26));if(caption!=null&&compact)parent.addView(label(caption,10,muted,false),space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,7));}
  /**
   * Makes the view focusable and clickable, and reports its class to accessibility services as
   * Button, so it is announced as a button even though it is a LinearLayout. The description
   * becomes the only text read for the view once its children are marked decorative.
   */
  void bind(View view,String description,Runnable action){view.setContentDescription(description);view.setFocusable(true);view.setClickable(true);view.setOnClickListener(v->action.run());view.setAccessibilityDelegate(new View.AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(host,info);info.setClassName(Button.class.getName());}});}
  /**
   * Removes the view and all its descendants from the accessibility tree, so their texts are not
   * read in addition to the parent's content description.
   */
  void decorative(View view){view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);}

  void show(){
    // fillViewport lets the column stretch to the full height when the content is short. With
    // clipToPadding off, content can scroll through the padding area instead of being cut at it.
    ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.setClipToPadding(false);scroll.setVerticalScrollBarEnabled(false);LinearLayout root=activity.column();root.setPadding(activity.dp(18),activity.dp(22),activity.dp(18),activity.dp(26));scroll.addView(root);
    // The title gets weight 1 and zero width, so it takes the spare width and pushes the badge to
    // the right edge.
    LinearLayout top=new LinearLayout(activity);top.setGravity(Gravity.CENTER_VERTICAL);top.addView(label("나의 시작 페이지",20,ink,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView badge=label("MY SPACE",9,accent,true);badge.setLetterSpacing(.12f);badge.setPadding(activity.dp(10),activity.dp(7),activity.dp(10),activity.dp(7));badge.setBackground(activity.rounded(BrowserStyle.mix(accent,0xffffffff,.9f),20));top.addView(badge);root.addView(top);
    // The second gradient stop is derived from the first, which is the theme colour mixed with a
    // fixed dark tone, so both stops follow the theme. If the mascot asset fails to open or
    // decode, the exception is swallowed and the image view stays empty but still reserves its 112
    // by 120 dp slot.
    LinearLayout hero=activity.column();hero.setPadding(activity.dp(20),activity.dp(20),activity.dp(16),activity.dp(20));GradientDrawable heroBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{BrowserStyle.mix(MainActivity.COLORS[activity.theme],0xff132c38,.65f),BrowserStyle.mix(BrowserStyle.mix(MainActivity.COLORS[activity.theme],0xff132c38,.65f),0xff1e6172,.36f)});heroBg.setCornerRadius(activity.dp(24));hero.setBackground(heroBg);TextView eyebrow=label("YOUR PERSONAL STATION",9,0xffe2efee,true);eyebrow.setLetterSpacing(.14f);hero.addView(eyebrow);LinearLayout heroRow=new LinearLayout(activity);heroRow.setGravity(Gravity.CENTER_VERTICAL);LinearLayout heroText=activity.column();TextView title=label("GARLARIX\n정거장",29,0xffffffff,true);title.setLineSpacing(activity.dp(2),1);heroText.addView(title);TextView intro=label("나의 웹이 연결되는 곳",11,0xffe1eeee,false);heroText.addView(intro,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,9));heroRow.addView(heroText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));ImageView mascot=new ImageView(activity);try(InputStream heroImage=activity.getAssets().open("station-master.png")){mascot.setImageDrawable(Drawable.createFromStream(heroImage,null));}catch(Exception ignored){}mascot.setScaleType(ImageView.ScaleType.FIT_CENTER);mascot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);heroRow.addView(mascot,new LinearLayout.LayoutParams(activity.dp(112),activity.dp(120)));hero.addView(heroRow,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,12));TextView description=label("즐겨찾는 사이트부터 매일 쓰는 서비스까지.\n오늘도, 더 넓은 세상으로 떠나보세요.",12,0xffe1eeee,false);description.setLineSpacing(activity.dp(4),1);hero.addView(description,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,8));root.addView(hero,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,18));
    // The inner texts are hidden, so the whole bar is read only as "GARLARIX 검색 열기".
    LinearLayout search=new LinearLayout(activity);search.setGravity(Gravity.CENTER_VERTICAL);search.setPadding(activity.dp(17),activity.dp(14),activity.dp(17),activity.dp(14));search.setMinimumHeight(activity.dp(64));search.setBackground(BrowserStyle.surface(activity,accent,18,0,0xffffffff));search.addView(icon("search",0xffffffff,23));LinearLayout searchText=activity.column();searchText.setPadding(activity.dp(12),0,activity.dp(8),0);searchText.addView(label("GARLARIX SEARCH",14,0xffffffff,true));TextView hint=label("새로운 탐색을 시작하세요",10,0xffffffff,false);searchText.addView(hint,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,4));search.addView(searchText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));search.addView(icon("arrow",0xffffffff,20));decorative(searchText);bind(search,"GARLARIX 검색 열기",()->activity.navigate("https://search.station.example/"));root.addView(search,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,12));
    // The asset is read fully in 4096-byte blocks and decoded as UTF-8 before parsing. Cards are
    // grouped into rows of span, which is 3 when the screen is at least 600dp wide and 2
    // otherwise. For example, 13 items with span 3 give five rows, and the last row holds one card
    // that fills the whole width, because it is the row's only weighted child. Baseline alignment
    // is off so cards with different text heights line up by their top edges. Any failure,
    // including a missing key thrown from service, appends the error label after the rows that
    // were already added, not in their place.
    heading(root,"01","GARLARIX 서비스","일상을 연결하는 바로가기");try(InputStream stream=activity.getAssets().open("catalog.json")){ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] block=new byte[4096];for(int n;(n=stream.read(block))!=-1;)bytes.write(block,0,n);JSONArray items=new JSONArray(bytes.toString("UTF-8"));int span=activity.getResources().getConfiguration().screenWidthDp>=600?3:2;for(int i=0;i<items.length();i+=span){LinearLayout row=new LinearLayout(activity);row.setBaselineAligned(false);for(int j=0;j<span&&i+j<items.length();j++){JSONObject item=items.getJSONObject(i+j);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1);if(j>0)params.leftMargin=activity.dp(10);row.addView(service(item),params);}root.addView(row,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,10));}}catch(Exception e){root.addView(label("서비스 목록을 불러오지 못했습니다.",14,muted,false));}
    // panel.folder is set before open() so the panel opens on that folder. The second shortcut
    // delegates to activity.categories.
    heading(root,"02","나의 공간",null);root.addView(shortcut("folder","나의 사이트","자주 찾는 페이지를 한곳에",accent,()->{CategoryPanel panel=new CategoryPanel(activity);panel.folder="my-sites";panel.open();},"나의 즐겨찾기"),space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,12));root.addView(shortcut("globe","새로운 곳 둘러보기","카테고리 · 추천 사이트 · 우리동네",0xff346b98,activity::categories,"카테고리 열기"),space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,10));TextView footer=label("PLAI BROWSER  ·  ANDROID 0.1.60",9,muted,false);footer.setLetterSpacing(.06f);footer.setGravity(Gravity.CENTER);root.addView(footer,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,26));
    // The page is attached only after the whole tree is built.
    activity.viewport.addView(scroll);
  }
  /**
   * Card with a tinted icon tile, a title and detail column that takes the spare width, and a
   * forward arrow. The column is made decorative so only accessibilityLabel is spoken, and the
   * action runs on tap.
   */
  View shortcut(String key,String title,String detail,int color,Runnable action,String accessibilityLabel){LinearLayout card=new LinearLayout(activity);card.setGravity(Gravity.CENTER_VERTICAL);card.setPadding(activity.dp(15),activity.dp(16),activity.dp(15),activity.dp(16));card.setMinimumHeight(activity.dp(76));card.setBackground(BrowserStyle.surface(activity,0xffffffff,18,0xffe3e9ee,color));ImageView image=icon(key,color,38);image.setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(8));image.setBackground(activity.rounded(BrowserStyle.mix(color,0xffffffff,.9f),12));card.addView(image);LinearLayout text=activity.column();text.setPadding(activity.dp(12),0,activity.dp(8),0);text.addView(label(title,14,ink,true));text.addView(label(detail,11,muted,false),space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,5));decorative(text);card.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));card.addView(icon("forward",color,17));bind(card,accessibilityLabel,action);return card;}
  /**
   * Known ids choose a glyph key, a caption and a colour. Any other id keeps the globe glyph, the
   * generic caption and the default blue. Two exact titles lose their brand prefix for display
   * only. getString throws JSONException when id, title or url is missing, and show catches it.
   * The card background, border and accent are all derived from the same colour.
   */
  View service(JSONObject item) throws JSONException{String id=item.getString("id"),name=item.getString("title").replace("GARLARIX 홈페이지","홈페이지").replace("GARLARIX 앱 다운로드","앱 다운로드"),key="globe",description="서비스 바로가기";int color=0xff396a9d;switch(id){case"garlarix-meeting":key="meet";description="영상으로 만나는 우리";color=0xff4965c6;break;case"garlarix-apps":key="download";description="모든 앱을 한곳에서";color=0xff267952;break;case"garlarix-home":key="home";description="PLAIS의 모든 이야기";color=0xff486983;break;case"garlarix-browser":key="globe";description="더 넓은 웹으로";color=0xff216f97;break;case"plaifor":key="note";description="메모 · 일정 · 나의 기록";color=0xff846123;break;case"plaitalk":key="chat";description="대화로 이어지는 일상";color=0xff197d73;break;case"plaigroup":key="people";description="함께하는 모임과 협업";color=0xff6e55ac;break;case"plaimall":key="bag";description="상점 · 쇼핑 · 혜택";color=0xffb15b3f;break;case"plaishare":key="share";description="좋은 콘텐츠를 함께";color=0xff2a778b;break;case"garlarix-live":key="live";description="지금, 생생하게 연결";color=0xffb54770;break;case"plaichain":key="chain";description="활동과 신뢰의 기록";color=0xff5463a6;break;case"garlarix-profit":key="chart";description="수익과 사업의 정보";color=0xff8c6827;break;case"garlarix-biz":key="briefcase";description="비즈니스를 위한 공간";color=0xff3b6577;break;}LinearLayout card=activity.column();card.setPadding(activity.dp(14),activity.dp(14),activity.dp(14),activity.dp(14));card.setMinimumHeight(activity.dp(124));card.setBackground(BrowserStyle.surface(activity,BrowserStyle.mix(color,0xffffffff,.92f),19,BrowserStyle.mix(color,0xffffffff,.83f),color));
    // The zero-width spacer with weight 1 pushes the external-link glyph to the right edge of the
    // head row. Every direct child is made decorative, so the spoken label is the unshortened
    // catalog title plus the caption. url is read before the listener is created so the click
    // handler does not touch the JSON object. The tag lets other code find a card by its id.
    LinearLayout head=new LinearLayout(activity);head.setGravity(Gravity.TOP);ImageView image=icon(key,0xffffffff,36);image.setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(8));image.setBackground(activity.rounded(color,11));head.addView(image);head.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1));head.addView(icon("external",color,16));card.addView(head);card.addView(label(name,13,ink,true),space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,12));TextView caption=label(description,10,0xff536273,false);caption.setLineSpacing(activity.dp(2),1);card.addView(caption,space(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,5));for(int i=0;i<card.getChildCount();i++)decorative(card.getChildAt(i));String url=item.getString("url");bind(card,item.getString("title")+" · "+description,()->activity.navigate(url));card.setTag("service:"+id);return card;}
}
