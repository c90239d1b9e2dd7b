// Stand-in for the bee framework's per-thread request holder.
package bee.cloud.core.db;

import bee.cloud.core.Bee;

public class BusinessManage {
	private static final ThreadLocal<BusinessManage> local = ThreadLocal.withInitial(BusinessManage::new);
	private boolean request;
	private Bee.Resreq resreq;

	public static BusinessManage inst() {
		return local.get();
	}

	public static BusinessManage getBusinessManage() {
		return local.get();
	}

	public void setRequest(boolean request) {
		this.request = request;
	}

	public void setResponse(Bee.Resreq resreq) {
		this.resreq = resreq;
	}

	public Bee.Resreq getResreq() {
		return resreq;
	}

	public RequestParam getRequestParam() {
		return resreq == null ? null : resreq.getRequestParam();
	}

	public void clear() {
		local.remove();
	}
}
