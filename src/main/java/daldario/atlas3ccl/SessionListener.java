package daldario.atlas3ccl;

import daldario.util.Listener;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;

/**
 * Session.fireEvent names these methods by string and passes arguments in the declared order, so
 * renaming a method or reordering its parameters must be matched there. onUserGroupCreated and
 * onUserGroupDeleted are also fired when the result failed; then the group was not added or
 * removed. Client join and leave fire only on success, after the session's map already reflects
 * the change.
 */
public interface SessionListener extends Listener {
	
	/** This event is fired whenever a new ClientSession becomes a member of 
	 * {@link Session}. This event is fired <em>after</em>
	 * {@link ClientSession} is actually added as a member of {@link Session}.
	 * 
	 * @param cxt					information from the CCL message event contains
	 * @param session				{@link Session} to which {@link ClientSession} was added.
	 * @param clientSession			{@link ClientSession} that was added to {@link Session}.
	 */
	public void onClientSessionJoin(
			EvtCxt cxt, Session session, ClientSession clientSession);
	
	/** This event is fired whenever a ClientSession ceases to be a member of 
	 * {@link Session}. This event is fired <em>after</em>
	 * {@link ClientSession} is actually removed from {@link Session}.
	 * 
	 * @param cxt					information from the CCL message event contains
	 * @param session				{@link Session} from which {@link ClientSession} was removed.
	 * @param clientSession			{@link ClientSession} that was removed from {@link Session}.
	 */
	public void onClientSessionLeave(
			EvtCxt cxt, Session session, ClientSession clientSession);
	
	/** This event is sent when the given {@link Session} is closed.
	 * 
	 * @param cxt					information from the CCL message event contains
	 * @param session				{@link Session} that became closed.
	 * @param result				the result of the operation.
	 * @param reason				the reason that was given for the result.
	 */
	public void onSessionClosed(EvtCxt cxt, Session session, 
			Result result, Reason reason);

	/** This event is fired whenever a new UserGroup is created as a member of 
	 * {@link Session}. This event is fired <em>after</em>
	 * {@link UserGroup} is actually added to {@link Session}.
	 *
	 * @param cxt			information from the CCL message event contains
	 * @param result		the result of the operation
	 * @param userGroup 	{@link UserGroup} that was added to {@link Session}.
	 *
	 * @see UserGroup
	 */
	public void onUserGroupCreated(EvtCxt cxt, Result result,
									UserGroup userGroup);

	/** This event is fired whenever an existing UserGroup is deleted from
	 * {@link Session}. This event is fired <em>after</em>
	 * {@link UserGroup} is actually removed from {@link Session}.
	 *
	 * @param cxt			information from the CCL message event contains
	 * @param result		the result of the operation
	 * @param userGroup 	{@link UserGroup} that was removed from {@link Session}.
	 *
	 * @see UserGroup
	 */
	public void onUserGroupDeleted(EvtCxt cxt, Result result,
									UserGroup userGroup);

}
