/*
 * Shows the system settings as a ListView of Item rows, rebuilt from the cached AppContext user by
 * loadItems, which runs on every onResume and after every child activity returns. An Item's style
 * picks the row layout in ItemAdapter, and its type picks what onItemClick does. Type 1 opens the
 * email binding flow (request 200), and type 2 opens GesturePasswordActivity (request 100). The
 * switch row writes wrapMutilDevices straight into the saved user. ActivityUtils.init runs right
 * after setContentView, and listView is assigned only through its @FindById annotation, yet
 * loadItems dereferences it with !!.
 */
package eldano.linkhome.iot.mine.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.mine.model.User
import eldano.linkhome.iot.mine.setting.secondpassword.GesturePasswordActivity
import eldano.sinde.baselibrary.base.BaseListAdapter
import eldano.sinde.baselibrary.base.MessageDialog
import eldano.sinde.baselibrary.base.MessageDialog2
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick

class SettingActivity : AppNavigationActivity() {

    private fun loadItems() {
        val items: MutableList<Item> = ArrayList()
        // Rows with type and style -1 are separators: no onItemClick branch matches them, and the
        // adapter gives them the adapter_line layout with empty text.
        items.add(Item(-1, -1, "", null, false, getString(R.string.unbind)))
        val user: User? = AppContext.getInstance().user
        items.add(
            Item(
                1, 1,
                getString(R.string.bind_email),
                notice = getString(
                    when {
                        // The null check comes first, so a missing email gives unbind without
                        // reading email_verified. When an email is present, email_verified true
                        // gives has_bind, false gives has_bind_and_need_verification, and null
                        // throws at the !!.
                        user!!.email == null -> R.string.unbind
                        user.email_verified!! -> R.string.has_bind
                        else -> R.string.has_bind_and_need_verification
                    }
                )
            )
        )
        items.add(Item(-1, -1, "", notice = getString(R.string.unbind)))
        // Style 3 shows the subtitle, here closed when twoLevel is null and opened otherwise.
        items.add(
            Item(
                2, 3, getString(R.string.gesture_password),
                getString(
                    if (AppContext.getInstance().user?.twoLevel == null)
                        R.string.closed
                    else
                        R.string.opened
                )
            )
        )
        // Type 3 has no branch in onItemClick: this row shows wrapMutilDevices through its switch,
        // and the switch stores its change in the saved user.
        items.add(
            Item(
                3, 2, getString(R.string.device_wrap),
                checked = AppContext.getInstance().user!!.wrapMutilDevices
            )
        )
        // A new adapter is built on each call, so notices and the switch always match the user as
        // last saved.
        listView!!.adapter = ItemAdapter(this, items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        ActivityUtils.init(this)
    }

    override fun onResume() {
        super.onResume()
        loadItems()
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.sys_setting))
    }

    @OnItemClick(ids = [com.t2tmall.iot.R.id.lv1])
    fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        // The cast relies on loadItems putting only Item objects into the list.
        val item = parent.getItemAtPosition(position) as Item
        if (item.type == 1) {
            val user = AppContext.getInstance().user
            // A null or empty email goes straight to BindEmailActivity. A verified email only gets
            // an information dialog. An unverified one asks before opening the editor.
            if (!TextUtils.isEmpty(user?.email)) {
                if (user!!.email_verified!!) {
                    val dialog =
                        MessageDialog(this)
                    // The message is built as: has_bind_email text, blank line, indented email,
                    // blank line, bind_email_notice3.
                    dialog.setMessage(getString(R.string.has_bind_email) + "\n \n   " + user.email + "\n \n" + getString(R.string.bind_email_notice3))
                    dialog.show()
                    return
                }
                val dialog =
                    MessageDialog2(this@SettingActivity)
                dialog.setMessage(getString(R.string.is_update_has_bind_email))
                dialog.setNegativeButton(
                    getString(R.string.cancel),
                    DismissClickListener(dialog)
                )
                dialog.setPositiveButton(
                    getString(R.string.edit)
                ) {
                    dialog.dismiss()
                    val intent =
                        Intent(this@SettingActivity, BindEmailActivity::class.java)
                    intent.putExtra("type", 2)
                    startActivityForResult(intent, 200)
                }
                dialog.show()
            } else {
                startActivityForResult(
                    Intent(this, BindEmailActivity::class.java).putExtra(
                        "type",
                        2
                    )
                    , 200
                )
            }
        } else if (item.type == 2) {
            // The type extra is 0 when no twoLevel value is set and 1 otherwise, which matches the
            // closed/opened notice shown on the row.
            startActivityForResult(
                Intent(
                    this,
                    GesturePasswordActivity::class.java
                ).putExtra(
                    "type",
                    if (AppContext.getInstance().user?.twoLevel == null) 0 else 1
                ).putExtra(
                    "title", getString(R.string.draw_unlock_gesture)
                ), 100
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads for every request and result code, cancellations included, so the rows follow
        // whatever the child screen saved.
        loadItems()
    }

    // style: 1 shows the notice, 2 a switch, 3 the subtitle; any other value is a separator line
    private class Item(
        val type: Int,
        val style: Int,
        val title: String,
        val subtitle: String? = null,
        val checked: Boolean = false,
        val notice: String? = null
    )

    private inner class ItemAdapter(context: Context, items: List<Item>) :
        BaseListAdapter<Item?, Any?>(context, items) {
        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = items[position] as Item
            var view = convertView
            if (view == null) {
                // A view is inflated only when none is offered for reuse. Reuse comes from
                // getItemViewType, so a recycled view already has the layout for this style.
                view = when (item.style) {
                    1 -> View.inflate(context, R.layout.adapter_style1, null)
                    2 -> View.inflate(context, R.layout.adapter_style2, null)
                    3 -> View.inflate(context, R.layout.adapter_style3, null)
                    else -> View.inflate(context, R.layout.adapter_line, null)
                }
                // The holder is not kept in a variable; it is reached afterwards only through
                // view.tag, cast to ViewHolder.
                ViewHolder(view)
            }
            val holder = view.tag as ViewHolder
            holder.tv1.text = item.title
            when (item.style) {
                1 -> holder.tv2.text = item.notice
                2 -> {
                    holder.switchView!!.setState(item.checked)
                    // The listener is set again on every bind, so a reused switch row never keeps
                    // an older one. Each toggle saves the user at once, but this Item's checked
                    // value stays stale until the next loadItems.
                    holder.switchView.setOnChangeListener { _, state ->
                        val user = AppContext.getInstance().user!!
                        user.wrapMutilDevices = state
                        AppContext.getInstance().saveUser(user)
                        false
                    }
                }
                3 -> holder.tv2.text = item.subtitle
                else -> {
                    // Separator rows get empty text and return before the white background below
                    // is applied.
                    holder.tv1.text = ""
                    return view!!
                }
            }
            view!!.background = resources.getDrawable(R.color.white)
            return view
        }

        // Styles 1 to 3 are the view types; the separator's -1 is never recycled.
        override fun getViewTypeCount(): Int {
            return 4
        }

        override fun getItemViewType(position: Int): Int {
            return (items[position] as Item).style
        }

        inner class ViewHolder(view: View) : BaseViewHolder(view) {
            /**
             * This is null in layouts without sw1, and only the style 2 branch dereferences it.
             */
            val switchView: STSwitch? = view.findViewById(com.t2tmall.iot.R.id.sw1)
        }

    }

    /**
     * Serves as the cancel button of the edit-email dialog and only closes it.
     */
    private class DismissClickListener(private val dialog: MessageDialog2) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }

    }

    @FindById(id = com.t2tmall.iot.R.id.lv1)
    private var listView: ListView? = null

}
