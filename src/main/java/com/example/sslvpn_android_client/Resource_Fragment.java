/*
 * Shows the VPN resources from VPNServiceManager as a list that can be filtered by group. On the
 * first onCreateView, initResList parses the resource JSON into groupNames, with an "all
 * resources" row at index 0, and into groupMap. setOutResList then fills outResList, the list that
 * the list adapter reads directly, so a group change refills that list in place and calls
 * notifyDataSetChanged. The group popup lists groupNames, and lastPosition marks the selected row,
 * both to skip reselection and to place the check icon. Tapping a shortcut or web entry opens its
 * URL through a VIEW intent, while IP entries open nothing.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.callatec.sslvpn.Utils.IpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *绑定资源列表
 */
public class Resource_Fragment extends Fragment {

    /**
     * Kept across onCreateView calls, so views, parsed data and adapter are built only once per
     * fragment instance.
     */
    private View rootView;
    /**
     * Screen width, used as the popup width; read again on each onCreateView.
     */
    private int width;
    private TextView resouceGroupName;    //分组名控件
    private Button popupwindowbutton;     //下拉菜单列表按钮控件
    private ListView list_resource;       //资源列表控件
    private ListView listResouceGroup;    //分组名列表控件
    private PopupWindow window;           //分组名弹窗控件
    private ImageView toTopBtn;           //翻到最上面控件
    private VPNServiceManager vpnserviceManager;

    private ResourceListAdapter resAdapter;
    private ResourceGroupAdapter resGroupAdapter;


    /**
     * Label of the synthetic group that merges every group; setOutResList also compares against
     * it.
     */
    private String stringAllResource;
    /**
     * These must equal the strings passed to setType in initResList, because item clicks and the
     * list adapter compare types against them.
     */
    private final String TYPE_IP        = "ip";
    private final String TYPE_WEB       = "web";
    private final String TYPE_SHORTCUT  = "shortcut";

    /**
     * Last URL built by an item click; it stays in the field between clicks.
     */
    private String URL;
    /**
     * This same list instance is handed to ResourceListAdapter, so it is changed only with clear
     * and addAll and never reassigned; a new list would no longer be seen by the adapter.
     */
    private List<Resource> outResList = new ArrayList<>();        //资源列表绑定后的数据集
    private List<ResourceGroup> groupNames = new ArrayList<>();   //分组名列表绑定的数据集
    /**
     * Keyed by group name; a later group with the same name replaces the earlier map entry, while
     * groupNames keeps both rows.
     */
    private Map<String,List<Resource>> groupMap = new HashMap<>();//资源分组与资源对应的Map

    /**
     * Starts at 0, the "all resources" row, which is the selection shown at first.
     */
    private int lastPosition = 0;//记录列表栏目中的上一个选择位置

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a reused rootView is detached from its old container
        // before it is returned again; otherwise adding it would throw IllegalStateException.
        if(rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }
        else{
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself.
            rootView = inflater.inflate(R.layout.fragment_resource,container,false);
            vpnserviceManager = VPNServiceManager.getVpnServiceManager();

            resouceGroupName = (TextView) rootView.findViewById(R.id.resoucegroupname);
            popupwindowbutton = (Button) rootView.findViewById(R.id.popupwindowbutton);
            list_resource = (ListView) rootView.findViewById(R.id.list_resource1);

            toTopBtn = (ImageView) rootView.findViewById(R.id.bacToTopBtn);

            stringAllResource = getString(R.string.all_resource);

            // Must come after stringAllResource is set and before setOutResList, which reads the
            // groupMap filled here.
            initResList();//对groupName和groupMap填充

            //初始化outResList的数据
            setOutResList(stringAllResource);

            resAdapter = new ResourceListAdapter(getActivity(),R.layout.resource_item,outResList);
            list_resource.setAdapter(resAdapter);
        }

        //获取应用屏幕的宽度
        width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        //点击"资源列表"选择框触发的事件
        popupwindowbutton.setOnClickListener(new View.OnClickListener() {    //设置按钮监听
            @Override
            public void onClick(View arg0) {
                showPopup(popupwindowbutton);
            }
        });

        //选择后点击触发的事件
        list_resource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The resource type chooses the URL: shortcut hrefs are used as they are, and web
                // hrefs are joined to the gateway address.
                String pageType = outResList.get(position).getType();
                if(pageType == TYPE_IP){
                    return;
                }
                else if(pageType == TYPE_SHORTCUT){

                    URL = outResList.get(position).getHref();

                }
                else if(pageType == TYPE_WEB){
                    // Host, Href and the session id as the sslid query parameter are joined with
                    // no separator added, so Href has to carry its own leading slash.
                    URL = VPNServiceManager.host + outResList.get(position).getHref()
                            + "?sslid=" + VPNServiceManager.session;
                }

                // The system picks an app for the URL; if none can handle it, startActivity throws
                // ActivityNotFoundException.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(URL));
                getActivity().startActivity(intent);
            }
        });

        //滑动资源列表触发的事件
        list_resource.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The button is only toggled when the list is longer than one screen; for a
                // shorter list it keeps its last state, which a group change sets to GONE.
                if (totalItemCount > visibleItemCount) {                     //如果超过一屏（一屏能显示的）

                    if (list_resource.getFirstVisiblePosition() == 0) {       //如果显示的是首项，则不显示返回顶部按钮
                        toTopBtn.setVisibility(View.GONE);
                    }
                    if (list_resource.getFirstVisiblePosition() > 0) {       //非首项时候显示按钮
                        toTopBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        //点击返回顶部按钮触发的事件
        toTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListViewPos(list_resource, 0);
            }
        });

        return rootView;
    }

    //选择资源分组名后更新数据集
    private void setOutResList(String groupName){
        // An empty name leaves outResList unchanged.
        if(groupName ==""){return;};
        outResList.clear();

        // The "all" view joins the groups in HashMap iteration order, which need not match the
        // order of groupNames.
        if(groupName == stringAllResource){
            for (Map.Entry<String,List<Resource>> obj : groupMap.entrySet()) {
                outResList.addAll(obj.getValue());
            }

        }
        else{
            // Names come from groupNames, filled in step with groupMap, so each selectable group
            // has an entry; a null from get would make addAll throw NullPointerException.
            outResList.addAll(groupMap.get(groupName));

        }

    }

    //返回资源列表和分组名的数据集
    private void initResList(){

        //创建"全部资源"分组
        ResourceGroup rg = new ResourceGroup(stringAllResource);
        // Added first so it sits at index 0, matching the initial lastPosition, and added even
        // when parsing fails, so the popup always has at least this row.
        groupNames.add(rg);

        // With no resource info, only the "all" group exists and groupMap stays empty.
        String SessionInfo = vpnserviceManager.getResourceInfo();
        if(SessionInfo==null)
            return;

        System.out.println("data:   "+SessionInfo);

        //解析JSON资源列表并进行分组
        try {

            //取得返回的数据，类型：data
            JSONObject jsMess = new JSONObject(SessionInfo);
            // Expected shape: {"data":[{"ResourceGroups":[{"Name", "ShortCut", "Web", "IP"},
            // ...]}]}; only the first element of data is used, and a missing level ends parsing
            // quietly.
            JSONArray jsonArray = jsMess.optJSONArray("data");
            if (jsonArray == null)
                return;

            //取得返回的数据：下标[0]
            JSONObject jsDataArray = jsonArray.optJSONObject(0);
            if (jsDataArray == null)
                return;

            //取得返回的数据，类型：ResourceGroups
            JSONArray jsResouceGroup = jsDataArray.optJSONArray("ResourceGroups");
            if (jsResouceGroup == null)
                return;

            //循环取得ShortCut，Web，IP数据，完成分组操作
            for (int i = 0; i < jsResouceGroup.length(); i++) {

                List<Resource> rs = new ArrayList<>();
                JSONObject jsGroupResouce  = jsResouceGroup.optJSONObject(i);


                //取得返回的数据，类型：ShortCut
                JSONArray jsShortCut = jsGroupResouce.getJSONArray("ShortCut");
                for(int count=0;count<jsShortCut.length();count++){
                    JSONObject js = jsShortCut.getJSONObject(count);
                    // Entries whose Hide is nonzero are left out of the list.
                    if (js.optInt("Hide") == 0) {
                        Resource resource = new Resource();
                        resource.setType("shortcut");
                        resource.setName(js.optString("Name"));
                        resource.setHref(js.optString("Href"));
                        resource.setHost(js.optString("Host"));
                        resource.setHide(js.optInt("Hide"));
                        resource.setImageId(R.mipmap.ie2x);
                        rs.add(resource);
                    }
                }

                //取得返回的数据，类型：WEB
                JSONArray jsWEB = jsGroupResouce.getJSONArray("Web");
                for(int count=0;count<jsWEB.length();count++){
                    JSONObject js = jsWEB.getJSONObject(count);
                    Resource resource = new Resource();
                    resource.setType("web");
                    resource.setName(js.getString("Name"));
                    resource.setHref(js.optString("Href"));
                    resource.setImageId(R.mipmap.ie2x);
                    rs.add(resource);
                }

                //取得返回的数据，类型：IP
                JSONArray jsIP = jsGroupResouce.optJSONArray("IP");
                // The null check in the loop condition lets a group without an IP array add no IP
                // entries.
                for(int count=0;jsIP!=null&&count<jsIP.length();count++){
                    JSONObject js = jsIP.getJSONObject(count);
                    if (js.optInt("Hide") == 0) {
                        Resource resource = new Resource();
                        resource.setType("ip");
                        resource.setName(js.getString("Name"));
                        resource.setHost(js.optString("Net"));                        //ip
                        resource.setMaskLen(IpUtils.getMaskLen(js.optString("Mask")));//maskLen
                        resource.setHide(js.optInt("Hide"));
                        resource.setImageId(R.mipmap.ip2x);
                        // TCP, UDP and Protocol objects are required; each becomes "" or a range
                        // list through the Resource setters.
                        resource.setTcpPort(js.getJSONObject("TCP"));
                        resource.setUdpPort(js.getJSONObject("UDP"));
                        resource.setProtocolPort(js.getJSONObject("Protocol"));
                        rs.add(resource);
                    }
                }

                // A group is added only after all its entries parse. A JSONException ends the
                // whole loop, keeping earlier groups and dropping this and later ones.
                ResourceGroup rgs = new ResourceGroup(jsGroupResouce.getString("Name"));
                groupNames.add(rgs);
                groupMap.put(jsGroupResouce.getString("Name"),rs);
            }
        } catch (JSONException e) {
            // The error is only printed; the fragment goes on with whatever groups were parsed.
            e.printStackTrace();
        }
    }

    //翻页操作
    private void setListViewPos(ListView listView, int position) {

        // Smooth scrolling needs API 8 (FROYO) or later; older versions jump straight to the row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {            //判断版本
            listView.smoothScrollToPosition(position);
        } else {
            listView.setSelection(position);
        }
    }

    //弹窗函数：显示弹窗效果
    private void showPopup(View parent) {

        // The popup view and its adapter are built anew on every open, over the same groupNames
        // list.
        View popuplistview = getActivity().getLayoutInflater().inflate(R.layout.popupwindow, null);
        listResouceGroup = (ListView) popuplistview.findViewById(R.id.listresoucegroup);

        listResouceGroup.setDivider(new ColorDrawable(Color.GRAY));    //分割线为灰色
        listResouceGroup.setDividerHeight(1);                          //设置分割线高度与 像素点
        //设置listView的适配器
        resGroupAdapter = new ResourceGroupAdapter(getActivity(),R.layout.resource_group_item,groupNames);
        listResouceGroup.setAdapter(resGroupAdapter);

        //设置弹窗：内容、长、高
        window = new PopupWindow(popuplistview, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置PopupWindow的背景颜色
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        //PopupWindow是否获得焦点
        window.setFocusable(true);
        //设置点击PopupWindow之外是否关闭窗口
        window.setOutsideTouchable(true);

        window.update();
        // Dims the activity to half opacity while the popup is open; onDismiss sets it back to 1.
        backgroundAlpha(getActivity(),0.5f);
        // Drops the popup 10 pixels below the group button.
        window.showAsDropDown(popupwindowbutton, 0, 10);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                backgroundAlpha(getActivity(),1f);
            }
        });

        listResouceGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                window.dismiss();

                // Choosing the row already selected only closes the popup.
                if(lastPosition != position){
                    lastPosition = position;
                    String groupName = groupNames.get(position).getName();
                    resouceGroupName.setText(groupName);          //选择栏的分组名字
                    toTopBtn.setVisibility(View.GONE);
                    setOutResList(groupName);

                    // Needed because outResList was refilled in place and the adapter reads that
                    // list directly.
                    resAdapter.notifyDataSetChanged();
                }

            }

        });
    }

    //设置弹窗窗口外的背景
    public void backgroundAlpha(Activity context,float bgAlpha)
    {
        // lp.alpha is the window opacity from 0.0 to 1.0; FLAG_DIM_BEHIND is added on every call,
        // and nothing here clears it.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;  //0.0-1.0
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }


    //资源列表适配器
    public class ResourceListAdapter extends ArrayAdapter<Resource>{

        /**
         * The list is kept here rather than passed to super, so getCount and getItem are
         * overridden to read it; changes to outResList show after notifyDataSetChanged.
         */
        private List<Resource> objects = null;
        private Context context = null;

        public ResourceListAdapter(Context context, int textViewResourceId, List<Resource> objects) {
            super(context, textViewResourceId);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public int getCount() {
            return this.objects.size();
        }

        @Override
        public Resource getItem(int position) {
            return this.objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // A new row is inflated only when no recycled view is given, and its child views are
            // cached in the tag so later binds skip findViewById.
            if(convertView == null){

                viewHolder = new ViewHolder();
                // Inflating with a null parent means the layout params on the XML root are
                // ignored.
                convertView = LayoutInflater.from(this.context).inflate(R.layout.resource_item,null);

                viewHolder.imageView = (ImageView)convertView.findViewById(R.id.item_image);
                viewHolder.resourceName = (TextView)convertView.findViewById(R.id.item_title);
                viewHolder.resourceAddress = (TextView)convertView.findViewById(R.id.item_data);
                viewHolder.resourcePort = (TextView)convertView.findViewById(R.id.item_port);

                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            Resource item = this.objects.get(position);
            if(item != null){
                viewHolder.imageView.setBackgroundResource(item.getImageId());
                viewHolder.resourceName.setText(item.getName());
                viewHolder.resourceAddress.setTextColor(Color.GRAY);
                // IP rows are shown gray with "host/maskLen" as the address and a port summary
                // below.
                if(TYPE_IP == item.getType()) {
                    viewHolder.resourceName.setTextColor(Color.GRAY);
                    viewHolder.resourcePort.setTextColor(Color.GRAY);
                    String address = item.getHost() + '/' + item.getMaskLen();
                    viewHolder.resourceAddress.setText(address);

                    // All three port strings empty means no restriction, shown as "Support Port:
                    // Any".
                    if(item.getTcpPort().equals("") && item.getUdpPort().equals("") && item.getProtocolPort().equals("")){
                        viewHolder.resourcePort.setText("Support Port: Any");
                    }
                    else{
                        // Example: TCP "80-80", UDP "53-53" and an empty Protocol give [TCP:80-80,
                        // UDP:53-53], shown as "Support Port: TCP:80-80, UDP:53-53".
                        List<String> ports = new ArrayList<>();
                        if(!item.getTcpPort().equals("")){
                            ports.add("TCP:" + item.getTcpPort());
                        }
                        if(!item.getUdpPort().equals("")){
                            ports.add("UDP:" + item.getUdpPort());
                        }
                        if(!item.getProtocolPort().equals("")){
                            ports.add("Protocol:" + item.getProtocolPort());
                        }
                        String s = ports.toString();
                        String finalS = s.substring(s.indexOf('[')+1,s.indexOf(']'));//去掉列表两端的方括号
                        viewHolder.resourcePort.setText("Support Port: " + finalS);

                    }

                }
                else{
                    // The port text is cleared because a recycled row may still hold text from an
                    // IP item; the port text color is only set on IP rows.
                    viewHolder.resourceName.setTextColor(Color.BLACK);
                    viewHolder.resourceAddress.setText(item.getHref());
                    viewHolder.resourcePort.setText("");
                }

            }
            return convertView;
        }

        class ViewHolder{
            ImageView imageView;
            TextView resourceName;
            TextView resourceAddress;
            TextView resourcePort;


        }
    }

    //分组名列表适配器
    public class ResourceGroupAdapter extends ArrayAdapter<ResourceGroup>{

        /**
         * Same pattern as ResourceListAdapter: it reads groupNames directly instead of a copy
         * passed to super.
         */
        private List<ResourceGroup> objects = null;
        private Context context = null;

        public ResourceGroupAdapter(Context context, int textViewResourceId, List<ResourceGroup> objects) {
            super(context, textViewResourceId);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public int getCount() {
            return this.objects.size();
        }

        @Override
        public ResourceGroup getItem(int position) {
            return this.objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if(convertView == null){

                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(R.layout.resource_group_item,null);

                viewHolder.imageView = (ImageView)convertView.findViewById(R.id.right);
                viewHolder.title = (TextView)convertView.findViewById(R.id.resource_group_name);

                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            ResourceGroup item = this.objects.get(position);
            if(item != null){
                viewHolder.imageView.setBackgroundResource(item.getImage());
                viewHolder.title.setText(item.getName());
                // Only the row at lastPosition shows the icon; INVISIBLE keeps its space so the
                // titles stay aligned.
                if(position == lastPosition){
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                }
                else{
                    viewHolder.imageView.setVisibility(View.INVISIBLE);
                }

            }
            return convertView;
        }

        class ViewHolder{
            ImageView imageView;
            TextView  title;

        }
    }
}
