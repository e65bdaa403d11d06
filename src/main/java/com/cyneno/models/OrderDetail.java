/*
 * Full view of one booking. It holds the guest and order identifiers, the guesthouse name,
 * picture, address, luurl and luid, the check-in and check-out days, room nights, the source,
 * imtalkid, and two flags for showing the confirm and reject buttons while the order awaits
 * confirmation. The price fields totalprice, preprice, balanceprice and luprice are stored
 * unscaled and divided by 100 on read. The accessors are spelled tenamename and tenamemobile,
 * unlike tenantname and tenantmobile in the field comments, so callers must use the accessor names
 * as written.
 */
package com.cyneno.models;

public class OrderDetail {
	//tenantid - string;住客ID
	private String tenantid;
	//tenantname - string,住客名称
	private String tenamename;
	//tenantmobile - string,住客手机号码
	private String tenamemobile;
	//orderid - string,订单ID
	private String orderid;
	//luname - string,民宿名称
	private String luname;
	//lupic - string,民宿图片URL
	private String lupic;
	//checkinday - string,入住时间
	private String checkinday;
	//checkoutday-string,退房时间
	private String checkoutday;
	//roomnum - string,入住间夜
	private String roomnum;
	//totalprice - 订单总价
	private Float totalprice;
	//preprice - 预付价格
	private Float preprice;
	//balanceprice - 尾款价格
	private Float balanceprice;
	//comefrom - string,订单来源
	private String comefrom;
	//showconfirmbtn - bool,显示待确认状态下，确认按钮
	private boolean showconfirmbtn;
	//showrejectbtn - bool,显示待确认状态下，拒绝按钮
	private boolean showrejectbtn;
	private String imtalkid;
	private Float luprice;
	private String luurl;
	private String luaddr;
	private String luid;
	
	public String getLuid() {
		return luid;
	}
	public void setLuid(String luid) {
		this.luid = luid;
	}
	public String getLuaddr() {
		return luaddr;
	}
	public void setLuaddr(String luaddr) {
		this.luaddr = luaddr;
	}
	/**
	 * Returns the stored value divided by 100. luprice must be set first, because a null Float
	 * cannot be unboxed for the division.
	 */
	public Float getLuprice() {
		return luprice/100.0f;
	}
	public void setLuprice(Float luprice) {
		this.luprice = luprice;
	}
	public String getLuurl() {
		return luurl;
	}
	public void setLuurl(String luurl) {
		this.luurl = luurl;
	}
	public String getImtalkid() {
		return imtalkid;
	}
	public void setImtalkid(String imtalkid) {
		this.imtalkid = imtalkid;
	}
	/**
	 * Uses the same scaling as the other prices, so a stored balance of 30000 reads back as 300.0.
	 */
	public Float getBalanceprice() {
		return balanceprice/100.0f;
	}
	public void setBalanceprice(Float balanceprice) {
		this.balanceprice = balanceprice;
	}
	public String getComefrom() {
		return comefrom;
	}
	public void setComefrom(String comefrom) {
		this.comefrom = comefrom;
	}
	public boolean isShowconfirmbtn() {
		return showconfirmbtn;
	}
	public void setShowconfirmbtn(boolean showconfirmbtn) {
		this.showconfirmbtn = showconfirmbtn;
	}
	public boolean isShowrejectbtn() {
		return showrejectbtn;
	}
	public void setShowrejectbtn(boolean showrejectbtn) {
		this.showrejectbtn = showrejectbtn;
	}
	public String getTenamemobile() {
		return tenamemobile;
	}
	public void setTenamemobile(String tenamemobile) {
		this.tenamemobile = tenamemobile;
	}
	/**
	 * A stored prepayment of 5000 reads back as 50.0. Call setPreprice first, since a null value
	 * fails on unboxing.
	 */
	public Float getPreprice() {
		return preprice/100.0f;
	}
	public void setPreprice(Float preprice) {
		this.preprice = preprice;
	}
	public String getTenantid() {
		return tenantid;
	}
	public void setTenantid(String tenantid) {
		this.tenantid = tenantid;
	}
	public String getTenamename() {
		return tenamename;
	}
	public void setTenamename(String tenamename) {
		this.tenamename = tenamename;
	}
	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getLuname() {
		return luname;
	}
	public void setLuname(String luname) {
		this.luname = luname;
	}
	public String getLupic() {
		return lupic;
	}
	public void setLupic(String lupic) {
		this.lupic = lupic;
	}
	public String getCheckinday() {
		return checkinday;
	}
	public void setCheckinday(String checkinday) {
		this.checkinday = checkinday;
	}
	public String getCheckoutday() {
		return checkoutday;
	}
	public void setCheckoutday(String checkoutday) {
		this.checkoutday = checkoutday;
	}
	public String getRoomnum() {
		return roomnum;
	}
	public void setRoomnum(String roomnum) {
		this.roomnum = roomnum;
	}
	/**
	 * A stored total of 35000 reads back as 350.0. Nothing in this class checks that the total
	 * equals the prepayment plus the balance.
	 */
	public Float getTotalprice() {
		return totalprice/100.0f;
	}
	public void setTotalprice(Float totalprice) {
		this.totalprice = totalprice;
	}
	/**
	 * toString covers only the first fifteen fields and leaves out imtalkid, luprice, luurl,
	 * luaddr and luid. It prints the prices as stored, before the division by 100.
	 */
	@Override
	public String toString() {
		return "OrderDetail [tenantid=" + tenantid + ", tenamename="
				+ tenamename + ", tenamemobile=" + tenamemobile + ", orderid="
				+ orderid + ", luname=" + luname + ", lupic=" + lupic
				+ ", checkinday=" + checkinday + ", checkoutday=" + checkoutday
				+ ", roomnum=" + roomnum + ", totalprice=" + totalprice
				+ ", preprice=" + preprice + ", balanceprice=" + balanceprice
				+ ", comefrom=" + comefrom + ", showconfirmbtn="
				+ showconfirmbtn + ", showrejectbtn=" + showrejectbtn + "]";
	}
	
	
}
