package daldario.atlas3ccl;

import daldario.util.Listener;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

/**
 * UserGroup.fireEvent names these methods by string, so names and parameter order must stay in
 * step. onMemberAdded and onUserGroupPermissionUpdated also fire on failed results.
 * onMemberRemoved fires on failure, or after a client member was removed. A permission update can
 * arrive just before onMemberRemoved when the departing member held a permission.
 */
public interface UserGroupListener extends Listener {

	/** This event is fired whenever a new ClientSession becomes a member of 
	 * {@link UserGroup}. This event is fired <em>after</em>
	 * {@link ClientSession} is actually added as a member of {@link UserGroup}.
	 * 
	 * @param cxt					information from the CCL message event contains
	 * @param result				{@link Result} resulting from adding member to {@link UserGroup}. 
	 * @param ug					{@link UserGroup} that {@link ClientSession} was added to.
	 * @param clientSession			{@link ClientSession} that was added to {@link UserGroup}.
	 */
	public void onMemberAdded(EvtCxt cxt, Result result, UserGroup ug, ClientSession clientSession);
	
	/** This event is fired whenever an existing ClientSession ceases to be a member of 
	 * {@link UserGroup}. This event is fired <em>after</em>
	 * {@link ClientSession} is actually removed from {@link UserGroup}.
	 * 
	 * @param cxt					information from the CCL message event contains
	 * @param result				{@link Result} resulting from removing member from {@link UserGroup}. 
	 * @param ug					{@link UserGroup} that {@link ClientSession} was removed from.
	 * @param clientSession			The {@link ClientSession} that was removed from {@link UserGroup}.
	 */
	public void onMemberRemoved(EvtCxt cxt, Result result, UserGroup ug, ClientSession clientSession);
	
	/** This event is receieved whenever permission of {@link UserGroup} is changed.
	 * The new permissions (spefically to who can act with whom) are available when retrieving the 
	 * permissions from the {@link UserGroup}.
	 * 
	 * @param cxt					information from the CCL message event contains
	 * @param result				{@link Result} resulting from changing permission. 
	 * @param ug					{@link UserGroup} whose permissions changed.
	 */
	public void onUserGroupPermissionUpdated(EvtCxt cxt, Result result, UserGroup ug);

}
