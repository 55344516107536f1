/*
 * Models the player character: a sprite Box it moves and animates, and a 51-slot bag. recalcStats
 * reads the bag's first three slots as weapon, armor and accessory, and indexes 3 and up form the
 * inventory. Stats, experience, gold and task progress are built on top of these. Equipment
 * attributes and the hero's own consumables pass through applyEffect into bonus fields, and
 * recalcStats must run after any change to those three slots so the derived maxima, damage and
 * defense follow. Skill effects borrow sprites from the shared static Box.pool and track them in
 * timerTable and timerStamps; updateTimers, run from buildHints, expires them and turns them into
 * status hints. Much of the state is static and shared with Game, Deputy and Item, and a static
 * dialogue table indexed by entryIndex feeds the text panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
	public static int mode = 1;
	/**
	 * Index into Box.pool of the sprite that turn() switches the hero onto before starting its
	 * facing animation.
	 */
	public static int slot = 0;
	/**
	 * Row of dialogueTable that currentName, getIconId and configureEntries read; callers set it
	 * before opening a dialogue.
	 */
	public static int entryIndex;
	/**
	 * Each row holds a speaker name, a line of text and, in some rows, a third cell with an icon
	 * number written as a decimal string. getIconId parses that cell and returns -1 for two-cell
	 * rows. An empty text cell still opens the panel, since configureEntries only checks that the
	 * row has more than one cell.
	 */
	public static final String[][] dialogueTable = {
		{"\u5218\u5907", "", "0"},
		{"\u5173\u7fbd", "", "1"},
		{"\u5f20\u98de", "", "2"},
		{"\u6751\u6c11",
		"\u73b0\u5728\u5929\u4e0b\u5927\u4e71\uff0c\u4ec0\u4e48\u65f6\u5019\u624d\u80fd\u7ed3\u675f\u554a\uff01"},
		{"\u6751\u6c11",
		"\u6211\u7684\u5f1f\u5f1f\u53bb\u5f53\u5175\u4e86\uff0c\u5df2\u7ecf\u4e09\u5e74\u6ca1\u6d88\u606f\u4e86\uff0c\u4e0d\u77e5\u662f\u6b7b\u662f\u6d3b\u3002"},
		{"\u5987\u4eba",
		"\u73b0\u5728\u5230\u5904\u90fd\u5728\u6253\u4ed7\uff0c\u4ec0\u4e48\u65f6\u5019\u662f\u4e2a\u5934\u554a\u3002"},
		{"\u5973\u5b69",
		"\u4f60\u8bf4\u662f\u6211\u6f02\u4eae\u8fd8\u662f\u90a3\u8fb9\u7684\u8001\u677f\u5a18\u6f02\u4eae\uff1f\u5f53\u7136\u662f\u6211\u4e86\u3002\u54c8\u54c8\uff01"},
		{"\u544a\u793a",
		"\u56e0\u9ec4\u5dfe\u4e71\u8d3c\u7316\u7357\uff0c\u805a\u4f17\u6ecb\u6270\u56db\u65b9\uff0c\u4eca\u62db\u52df\u4e61\u91cc\u58ee\u58eb\u7ec4\u6210\u4e49\u519b\uff0c\u5171\u527f\u8d3c\u5bc7\uff0c\u4ee5\u4fdd\u5dde\u53bf\u767e\u59d3\u3002\u5e7d\u5dde\u592a\u5b88  \u5218\u7109"},
		{"\u5173\u5361", "\u524d\u65b9\u7531\u5f20\u89d2\u628a\u5b88\uff0c\u5efa\u8bae\u7b49\u7ea75\u7ea7\u3002"},
		{"\u5173\u5361",
		"\u524d\u65b9\u7531\u5415\u5e03\u628a\u5b88\uff0c\u5efa\u8bae\u7b49\u7ea712\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u96cc\u96c4\u53cc\u80a1\u5251\u3002"},
		{"\u5173\u5361",
		"\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e09\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u4e8e\u7981\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a15\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u9634\u9633\u53cc\u80a1\u5251\u3002"},
		{"\u5546\u4eba", "\u7ae5\u53df\u65e0\u6b3a\uff0c\u4ef7\u683c\u516c\u9053\u3002", "3"},
		{"\u5f20\u89d2", ""},
		{"\u8463\u5353", "", "4"},
		{"\u767e\u59d3",
		"\u88c5\u5907\u53ef\u4ee5\u7528\u5f3a\u5316\u77f3\u8fdb\u884c\u5f3a\u5316\uff0c\u5f3a\u5316\u7b49\u7ea7\u8d8a\u9ad8\u8d8a\u5f3a\u3002"},
		{"\u767e\u59d3",
		"\u542c\u8bf4\u9ec4\u5dfe\u8d3c\u9996\u9886\u5f20\u89d2\u6709\u672c\u5929\u4e66\u53eb\u300a\u592a\u5e73\u8981\u672f\u300b\uff0c\u4e0d\u77e5\u4f60\u83b7\u5f97\u4e86\u6ca1\u6709\u3002"},
		{"\u767e\u59d3",
		"\u88c5\u5907\u53ef\u4ee5\u9576\u5d4c\u4e0a\u9576\u5d4c\u77f3\uff0c\u66b4\u51fb\u3001\u5438\u8840\u3001\u7729\u6655\u7b49\u7279\u6b8a\u6548\u679c\u90fd\u5f88\u5f3a\u5927\u3002"},
		{"\u767e\u59d3",
		"\u5c0f\u6c9b\u3001\u5f90\u5dde\u548c\u4e0b\u90b3\u662f\u4e09\u5ea7\u76f8\u8fde\u7684\u57ce\u3002"},
		{"\u767e\u59d3",
		"\u6bcf\u6b21\u6253\u4ed7\u4e4b\u524d\u6700\u597d\u6362\u4e0a\u6700\u5f3a\u7684\u88c5\u5907\uff0c\u8fd9\u6837\u4f1a\u6bd4\u8f83\u987a\u5229\u3002"},
		{"\u8881\u7ecd",
		"\u8fdb\u653b\u8fd8\u662f\u540e\u9000\u5462\uff1f\u8fdb\u653b\uff01\u5168\u519b\u8fdb\u653b\uff01\u54e6\uff0c\u8fd8\u662f\u540e\u9000\u5427\u3002\u54ce\u5440\uff0c\u505a\u4e2a\u51b3\u5b9a\u53ef\u771f\u96be\uff01",
		"5"},
		{"\u66f9\u64cd",
		"\u73b0\u5728\u662f\u76df\u53cb\uff0c\u5c06\u6765\u53ef\u5c31\u4e0d\u4e00\u5b9a\u4e86\uff0c\u4e00\u5207\u90fd\u662f\u4e3a\u4e86\u751f\u5b58\uff0c\u7384\u5fb7\u516c\uff0c\u5982\u679c\u6211\u4eec\u4ee5\u540e\u6210\u4e86\u654c\u4eba\uff0c\u4f60\u53ef\u4e0d\u8981\u602a\u6211\u3002",
		"6"},
		{"\u516c\u5b59\u74d2",
		"\u867d\u7136\u73b0\u5728\u7684\u8054\u76df\u5f88\u677e\u6563\uff0c\u4f46\u662f\u65e2\u7136\u662f\u8054\u76df\u7684\u4e00\u5458\uff0c\u6211\u5c31\u4f1a\u5168\u529b\u4ee5\u8d74\u7684\u3002\u7384\u5fb7\uff0c\u4f60\u4e5f\u8981\u52aa\u529b\u3002"},
		{"\u9676\u8c26",
		"\u957f\u5e74\u6218\u4e71\uff0c\u6700\u82e6\u7684\u662f\u5dde\u90e1\u7684\u767e\u59d3\u554a\uff0c\u8981\u8d76\u5feb\u7ed3\u675f\u8fd9\u6218\u4e71\u3002"},
		{"\u8bf8\u4faf",
		"\u5929\u4e0b\u7b2c\u4e00\u7684\u5415\u5e03\u504f\u504f\u662f\u6211\u4eec\u7684\u654c\u4eba\uff0c\u54ce\u5440\uff0c\u8fd9\u4ed7\u6ca1\u6cd5\u6253\u4e86\u3002"},
		{"\u8bf8\u4faf",
		"\u542c\u8bf4\u5415\u5e03\u6240\u9a91\u7684\u662f\u5929\u4e0b\u7b2c\u4e00\u540d\u9a6c---\u8d64\u5154\u3002\u6211\u8981\u662f\u80fd\u6709\u4e00\u5339\u5c31\u597d\u4e86\u3002"},
		{"\u8bf8\u4faf",
		"\u96c6\u9f50\u56db\u79cd\u4e66\u7c4d\u4f1a\u6709\u989d\u5916\u5956\u52b1\u3002\u54c8\u54c8\uff0c\u6211\u4e5f\u8981\u53bb\u6536\u96c6\u4e86\u3002"},
		{"\u534e\u96c4", ""},
		{"\u5415\u5e03", "", "7"},
		{"\u8c82\u8749", "", "8"},
		{"\u4e8e\u7981", ""},
		{"\u767e\u59d3",
		"\u542c\u8bf4\u4e16\u95f4\u6d41\u4f20\u7740\u56db\u5757\u795e\u5947\u7684\u5b9d\u7389\uff0c\u5982\u679c\u90fd\u83b7\u5f97\u4e86\uff0c\u4f1a\u6709\u9644\u52a0\u5956\u52b1\u3002"},
		{"\u767e\u59d3",
		"\u5f90\u5dde\u662f\u6218\u7565\u8981\u5730\uff0c\u4e00\u5b9a\u662f\u8bf8\u4faf\u4e89\u593a\u7684\u7126\u70b9\uff0c\u8fd9\u91cc\u7684\u767e\u59d3\u53ef\u8981\u906d\u6b83\u4e86\u3002"},
		{"\u767e\u59d3",
		"\u5929\u4e0b\u7b2c\u4e00\u6b66\u5c06\u5f53\u7136\u662f\u5415\u5e03\uff0c\u5982\u679c\u8c01\u80fd\u6536\u670d\u4ed6\u505a\u526f\u5c06\u7684\u8bdd\uff0c\u8fd8\u6101\u5929\u4e0b\u4e0d\u5b9a\uff01"},
		{"\u767e\u59d3",
		"\u5929\u4e0b\u7b2c\u4e00\u7f8e\u5973\u5f53\u7136\u662f\u8c82\u8749\u4e86\uff0c\u4e0d\u8fc7\u597d\u50cf\u5979\u548c\u5415\u5e03\u5931\u6563\u4e86\uff0c\u4e0d\u77e5\u5979\u957f\u4ec0\u4e48\u6837\u5b50\uff0c\u6211\u82e5\u80fd\u770b\u4e0a\u4e00\u773c\uff0c\u5c31\u662f\u6b7b\u4e5f\u503c\u4e86\u3002"},
		{"\u767e\u59d3",
		"\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u6731\u96c0\u7ffc\uff0c\u5177\u4f53\u5730\u70b9\u561b\uff0c\u5475\u5475\uff0c\u600e\u4e48\u80fd\u544a\u8bc9\u4f60\u5462\u3002"},
		{"\u767e\u59d3",
		"\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u9752\u9f99\u80c6\uff0c\u5177\u4f53\u5730\u70b9\u6211\u4e5f\u4e0d\u77e5\u9053\u3002\u5475\u5475\uff0c\u60f3\u8981\u7684\u8bdd\u5c31\u8981\u7ec6\u5fc3\u5bfb\u627e\u4e86\u3002"},
		{"\u767e\u59d3",
		"\u4e3b\u516c\u8981\u548c\u66f9\u64cd\u51b3\u6218\u4e86\uff0c\u53ea\u662f\u4e3b\u516c\u603b\u662f\u4e3e\u68cb\u4e0d\u5b9a\uff0c\u54ce\uff0c\u6211\u4f30\u8ba1\u8fd9\u4ed7\u8981\u8f93\u3002"},
		{"\u7eaa\u7075", ""},
		{"\u8bb8\u891a", ""},
		{"\u8340\u5f67", ""},
		{"\u7530\u4e30",
		"\u4e3b\u516c\u4e0d\u542c\u6211\u7684\u529d\u544a\uff0c\u975e\u8981\u548c\u66f9\u64cd\u786c\u62fc\uff0c\u6211\u4f5c\u4e3a\u4e3b\u516c\u7684\u8c0b\u58eb\u771f\u7684\u6ca1\u529e\u6cd5\u3002"},
		{"\u6cae\u6388",
		"\u8fd9\u6b21\u8fdb\u653b\u5982\u679c\u4e3b\u516c\u5168\u542c\u6211\u7684\u5c31\u4f1a\u5927\u529f\u544a\u6210\u4e86\uff0c\u4e0d\u8981\u542c\u7530\u4e30\u8001\u5934\u7684\uff0c\u54c8\u54c8\u3002"},
		{"\u90ed\u56fe",
		"\u5f20\u5408\u548c\u9ad8\u89c8\u4e24\u4e2a\u4eba\u603b\u548c\u6211\u8fc7\u4e0d\u53bb\uff0c\u5f97\u60f3\u4e2a\u529e\u6cd5\u89e3\u51b3\u6389\u4ed6\u4eec\uff0c\u54fc\u54fc..."},
		{"\u5ba1\u914d",
		"\u6211\u770b\u8fd9\u6b21\u548c\u66f9\u64cd\u6253\u4e00\u5b9a\u4f1a\u5931\u8d25\u7684\uff0c\u8fd8\u662f\u65e9\u70b9\u5b89\u6392\u4ee5\u540e\u7684\u4e8b\u5427\uff0c\u54e6\uff0c\u4f60\u53ef\u522b\u544a\u8bc9\u6211\u5bb6\u4e3b\u516c\u3002"},
		{"\u9022\u7eaa",
		"\u8981\u8ba9\u6211\u6253\u4ed7\uff0c\u5176\u5b9e\u6211\u6839\u672c\u5c31\u4e0d\u61c2\u3002"},
		{"\u5f20\u5408",
		"\u4e3a\u4e86\u4e3b\u516c\u7684\u9738\u4e1a\uff0c\u6211\u4f1a\u5168\u529b\u4ee5\u8d74\u7684\u3002"},
		{"\u9ad8\u89c8",
		"\u6211\u548c\u5f20\u5408\u5c06\u519b\u4e3a\u4e3b\u516c\u5356\u547d\uff0c\u53ea\u662f\u603b\u6709\u4eba\u5728\u80cc\u5730\u91cc\u8bf4\u6211\u4eec\u7684\u574f\u8bdd\u3002\u54ce\uff0c\u771f\u8ba9\u4eba\u65e0\u5948\u3002"},
		{"\u989c\u826f", ""},
		{"\u6587\u4e11", ""},
		{"\u6df3\u4e8e\u743c",
		"\u8981\u8bf4\u559d\u9152\uff1f\u54c8\u54c8\uff0c\u6211\u53ef\u4ece\u6765\u6ca1\u6015\u8fc7\u8c01\uff0c\u4e0d\u4fe1\u54b1\u4fe9\u8bd5\u8bd5\u3002"},
		{"\u5b88\u5c06", ""},
		{"\u8d75\u4e91", "", "9"},
		{"\u767e\u59d3",
		"\u5929\u4e0b\u7684\u540d\u9a6c\u5417\uff1f\u6211\u53ef\u4e0d\u61c2\uff0c\u4f60\u8981\u60f3\u83b7\u5f97\u6700\u65b0\u7684\u6d88\u606f\uff0c\u5c31\u8981\u5411\u5927\u57ce\u5e02\u524d\u8fdb\uff0c\u6211\u4eec\u8fd9\u662f\u5c0f\u5730\u65b9\u3002"},
		{"\u767e\u59d3",
		"\u65b0\u91ce\u662f\u4e2a\u5c0f\u57ce\uff0c\u8981\u60f3\u4e45\u5b88\uff0c\u80af\u5b9a\u662f\u5b88\u4e0d\u4f4f\u7684\u3002"},
		{"\u767e\u59d3",
		"\u6c5f\u590f\u662f\u957f\u6c5f\u8fb9\u4e0a\u7684\u91cd\u9547\uff0c\u5411\u4e0a\u53ef\u4ee5\u653b\u8346\u5dde\uff0c\u5411\u4e0b\u53ef\u4ee5\u53d6\u4e1c\u5434\uff0c\u8bf8\u4faf\u4e3a\u4e86\u4e89\u593a\u5730\u76d8\u4f1a\u4e0d\u4f1a\u6253\u5230\u8fd9\u91cc\u5462\uff01"},
		{"\u5f90\u5eb6", ""},
		{"\u66f9\u4ec1", ""},
		{"\u590f\u4faf\u6566", "", "10"},
		{"\u95e8\u7ae5", ""},
		{"\u8bf8\u845b\u4eae", "", "11"},
		{"\u9ec4\u5fe0", "", "12"},
		{"\u9a6c\u8d85", "", "13"},
		{"\u5b59\u6743",
		"\u7384\u5fb7\u516c\uff0c\u8fdc\u9053\u800c\u6765\uff0c\u54c8\u54c8\uff0c\u597d\u597d\u5728\u6211\u4e1c\u5434\u73a9\u73a9\u5427\u3002",
		"14"},
		{"\u5b59\u5c1a\u9999", "", "15"},
		{"\u767e\u59d3",
		"\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u767d\u864e\u7259\uff0c\u96c6\u9f50\u56db\u4efd\u79d8\u5b9d\u4f1a\u6709\u7279\u6b8a\u5c5e\u6027\u5956\u52b1\u3002"},
		{"\u767e\u59d3",
		"\u540d\u9a6c\u201c\u7684\u5362\u201d\u4f60\u5df2\u7ecf\u83b7\u5f97\u4e86\u5417\uff1f\u54e6\uff0c\u771f\u8ba9\u4eba\u7fa1\u6155\u554a\u3002"},
		{"\u58eb\u5175", ""},
		{"\u5c06\u9886",
		"\u522b\u5728\u6211\u9762\u524d\u6643\u6765\u6643\u53bb\u7684\uff0c\u6211\u53ef\u662f\u8bf4\u771f\u7684\u3002"},
		{"\u9c81\u8083", ""},
		{"\u5218\u7426", ""},
		{"\u5468\u745c", "\u7384\u5fb7\u516c\uff0c\u522b\u6765\u65e0\u6059\u554a\u3002"},
		{"\u5f20\u662d", ""},
		{"\u8c0b\u58eb", ""},
		{"\u865e\u7ffb", "\u6211\u662f\u4e3b\u516c\u91cd\u8981\u8c0b\u58eb\uff0c\u54c8\u54c8\u3002"},
		{"\u859b\u7efc", "\u6211\u624d\u662f\u4e3b\u516c\u91cd\u8981\u8c0b\u58eb\uff0c\u5475\u5475\u3002"},
		{"\u9646\u7ee9",
		"\u4e3b\u516c\u7684\u8c0b\u58eb\u561b\uff0c\u6211\u53ef\u662f\u5f88\u91cd\u8981\u7684\u54e6\u3002"},
		{"\u9ec4\u76d6", ""},
		{"\u5218\u748b", ""},
		{"\u53f8\u9a6c\u61ff", ""},
		{"\u767e\u59d3",
		"\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u7384\u6b66\u7532\uff0c\u96c6\u9f50\u56db\u4efd\u79d8\u5b9d\u4f1a\u6709\u7279\u6b8a\u5c5e\u6027\u5956\u52b1\u3002"},
		{"\u767e\u59d3",
		"\u56db\u4efd\u5b9d\u7389\u5206\u522b\u662f\u9634\u7389\u3001\u9633\u7389\u3001\u51b0\u7389\u548c\u708e\u7389\uff0c\u6069\uff0c\u6211\u5c31\u77e5\u9053\u8fd9\u4e48\u591a\u4e86\u3002"},
		{"\u767e\u59d3",
		"\u9ec4\u5fe0\u662f\u8fdc\u8fd1\u95fb\u540d\u7684\u540d\u5c06\uff0c\u8981\u662f\u80fd\u6536\u670d\u4ed6\uff0c\u4f60\u4e00\u5b9a\u80fd\u6210\u5c31\u4e00\u756a\u4e8b\u4e1a\u3002"},
		{"\u767e\u59d3",
		"\u8bf8\u4faf\u4eec\u53ea\u77e5\u9053\u4e89\u9738\uff0c\u6211\u4eec\u8fd9\u4e9b\u767e\u59d3\u771f\u53ef\u601c\u554a\u3002"},
		{"\u767e\u59d3",
		"\u5434\u4faf\u4e4b\u59b9\u5f88\u6f02\u4eae\uff0c\u4f60\u89c1\u8fc7\u4e86\u6ca1\u6709\u3002"},
		{"\u767e\u59d3", "\u54c8\u54c8\uff0c\u6211\u4eec\u4e1c\u5434\u5f88\u7f8e\u5427\u3002"},
		{"\u767e\u59d3", "\u6211\u4ec0\u4e48\u4e5f\u4e0d\u4f1a\u8bf4\u7684\u3002"},
		{"\u767e\u59d3",
		"\u4e0d\u77e5\u4f60\u53d1\u73b0\u4e86\u6ca1\u6709\uff0c\u8fd9\u57ce\u91cc\u5230\u5904\u9690\u85cf\u7740\u5371\u673a\u3002\u54c8\u54c8\uff0c\u9a97\u4f60\u7684\u3002"},
		{"\u767e\u59d3", "\u8fd9\u91cc\u5df2\u7ecf\u662f\u897f\u5ddd\u7684\u5730\u754c\u4e86\u3002"},
		{"\u5415\u8303", ""},
		{"\u590f\u4faf\u6770", ""},
		{"\u5f20\u8fbd", ""},
		{"\u590f\u4faf\u6e0a", ""},
		{"\u767e\u59d3",
		"\u6b22\u8fce\u6765\u5230\u6210\u90fd\uff0c\u5218\u5907\u5927\u4eba\u662f\u8d24\u5fb7\u4e4b\u4eba\uff0c\u6210\u90fd\u767e\u59d3\u5f88\u6b22\u8fce\u60a8\u3002"},
		{"\u767e\u59d3",
		"\u4f60\u80fd\u6765\u5230\u8fd9\u91cc\uff0c\u60f3\u5fc5\u5df2\u7ecf\u7ecf\u5386\u5f88\u957f\u65f6\u95f4\u7684\u5192\u9669\u4e86\u5427\u3002"},
		{"\u767e\u59d3",
		"\u8fd9\u91cc\u8fdc\u79bb\u6218\u4e71\uff0c\u770b\u770b\u8fd9\u91cc\u6f02\u4eae\u4e0d\uff1f"},
		{"\u767e\u59d3", "\u522b\u95ee\u6211\uff0c\u6211\u4ec0\u4e48\u90fd\u4e0d\u77e5\u9053\u3002"},
		{"\u767e\u59d3", "\u6253\u602a\u7ec3\u7ea7\u624d\u662f\u738b\u9053\u3002"},
		{"\u5173\u5361",
		"\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e24\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u66f9\u4ec1\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a30\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u4e7e\u5764\u53cc\u80a1\u5251\u3002"},
		{"\u5173\u5361",
		"\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e09\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u66f9\u64cd\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a38\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u5929\u5730\u53cc\u80a1\u5251\u3002"},
		{"\u5173\u5361",
		"\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e03\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u590f\u4faf\u6566\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a50\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u7ec8\u6781\u53cc\u80a1\u5251\u3002"}
	};
	public static int pendingId = -1;
	public static short[][] statsTable = {
		{0, -1, 0, 9}
	};
	/**
	 * Looked up by progressTask with a goal's target id to build the pickup notice, so every
	 * target id that has notify set must be a valid index here.
	 */
	public static String[] targetNames = {""};
	/**
	 * When true, addExp and addExpPercent also feed experience to Deputy's active slot, unless
	 * Deputy.reviveFlag is set.
	 */
	public static boolean deputyActive = false;
	/**
	 * Per-tick heal amount and remaining tick count for the current target, both written by
	 * startLinkSustain.
	 */
	public int linkHeal;
	public int linkHealTimer;
	public Box sprite;
	// 座標
	public int posX;
	public int posY;
	public Combatant guard;
	public boolean dirty;
	public boolean locked;
	/**
	 * Set by recalcStats from whether bag slot 0 holds an item; renderCaster draws nothing while
	 * it is false.
	 */
	public static boolean hasWeapon;
	public boolean visible;
	/**
	 * Gates two effects: auto-supply only shows its tip and animation while this is true, and
	 * attribute type 31 only changes map while it is true. Otherwise type 31 shows a tip and is
	 * reported as not used.
	 */
	public static boolean inField;
	public boolean hidden = false;
	public Box weaponSprite;
	public boolean paused = false;
	/**
	 * Levels gained and not yet processed. addExp and addExpPercent add levelUp's result,
	 * applyLevelGains reads it and clearPendingExp zeroes it.
	 */
	private int expGain = 0;
	public boolean dead = false;
	/**
	 * Body ids collected by addTarget. itemCount counts the used entries and targetCap is the
	 * current array length, grown ten at a time.
	 */
	private int[] targetIds = new int[10];
	private int targetCap = 10;
	public int itemCount = 0;
	/**
	 * Window in milliseconds for isRecent. While Game.now is within this many ms after time,
	 * addTarget ignores new targets and paint restarts the guard animation.
	 */
	private long idleLimit = 5000L;
	public long time;
	/**
	 * Read only through getRecentValue; valid indexes are 0 to 4.
	 */
	private int[] cooldowns = new int[5];
	public int combo = 0;
	public byte stance = 0;
	public static int baseBagSize = 48;
	/**
	 * 48 inventory slots plus the 3 slots that recalcStats reads as equipment, giving 51;
	 * inventory loops run from index 3 up to this bound.
	 */
	public static int BAG_SIZE = Hero.baseBagSize + 3;
	public Item[] bag = new Item[Hero.BAG_SIZE];
	/**
	 * Slot that appendItem writes into; the add methods point it at the first free slot found by
	 * compactBag before creating an item.
	 */
	public int bagCursor = 0;
	public static byte[][] cellFlags;
	// 配方状态, 与 Item.recipes 同形: -1 未获得, 0 已获得
	static {
		// Shapes each row like the matching row of Item.recipes so markOwned can use the same row
		// and column, with every cell starting at -1.
		cellFlags = new byte[Item.recipes.length][];
		for (int row = 0; row < cellFlags.length; row++) {
			cellFlags[row] = new byte[Item.recipes[row].length];
			for (int col = 0; col < cellFlags[row].length; col++) {
				cellFlags[row][col] = -1;
			}
		}
	}
	/** 已学会分解: 背包中的装备可分解换银两 (代替丢弃); 没有学习它的途径, 所以从开始就会 */
	public static boolean specialUnlocked = true;
	/** 第 7 页 (菜单) 已开启的项数 */
	public int unlocked;
	/** 操作状态: 当前, 上一个, 下一个 (1 为站立) */
	public int action, lastAction, nextAction;
	public static boolean soundOn = true;
	/**
	 * Eight quick-slot rows of {state, index}. rebuildEquipTable sets rows 0 to 2 to state 1 with
	 * indexes 0 to 2, and row 3 from activeIndex. unlinkEquip treats state 2 as pointing at an
	 * inventory index, and an item's slotLink names the row that refers to it.
	 */
	public static int[][] equipSlots = new int[8][2];
	public int equipCount = 0;
	/**
	 * Nine skill numbers, one per position. rebuildEquipTable picks the entry at activeIndex, and
	 * canLearn matches a skill to its position, which it also uses as the row of Deputy.slotState.
	 */
	public int[] equipOrder = {4, 3, 5, 10, 9, 7, 8, 6, 11};
	/**
	 * Skill levels read through getAttr, indexed by skill type minus one in setupSpawn and
	 * updateTimers. loadSkills replaces this array with Game.savedSkillLevels, so both names then
	 * refer to one array.
	 */
	public short[] attrs = new short[12];
	public SkillData[] effects = new SkillData[12];
	public short[] effectDuration = new short[12];
	public short[] effectValue = new short[12];
	/**
	 * Time of the last once-per-second pass in updateTick.
	 */
	private long lastBuffTick;
	public int gold = 2000;
	public int expTotal;
	public int prestige = 1;
	public int rank = 1;
	public int luckBonus = 0;
	public int goldBonus = 0;
	public int expBonus = 0;
	public boolean noSkillCost = false;
	public int stunBonus = 0;
	public int poisonBonus = 0;
	public int counterBonus = 0;
	public int healOverTime = 0;
	/**
	 * HP percentage below which updateTick tries a supply item for the hero; the companion check
	 * uses 40 * 5 / 6 = 33 with integer division.
	 */
	public static int rescueThreshold = 40;
	public int bonusHp;
	public int bonusMp;
	public int bonusStr;
	public int bonusDefense;
	public int bonusAgi;
	public int bonusAtk;
	public int bonusPower;
	public int bonusHitRate;
	public int bonusGuard;
	public int bonusCritChance;
	public int critPowerBonus;
	/**
	 * sustainTotal is the HP restored per pass and sustainTimer the passes left. startSustain sets
	 * both, and updateTick spends one pass per second.
	 */
	public int sustainTotal;
	public int sustainTimer;
	public int baseCritChance;
	public int baseCritDamage;
	/**
	 * Queue of int[3] entries {type, code, count} that applyPendingRewards adds to the bag and
	 * then empties.
	 */
	public static Vector pendingRewards = new Vector();
	/**
	 * Experience totals at the start of the current level and of the next one, refreshed by
	 * updateExpBounds; getExpProgress and getExpSpan measure against them.
	 */
	public int expFloor;
	public int expCeil;
	/**
	 * Active tasks, with taskCount used entries out of taskCap; doneTasks records finished task
	 * ids the same way with doneCount and doneCap. Both arrays grow five slots at a time.
	 */
	public MapData[] tasks = new MapData[5];
	public short[] doneTasks = new short[5];
	public int taskCap = 5;
	public int taskCount = 0;
	public int doneCap = 5;
	public int doneCount = 0;
	/**
	 * Index into tasks chosen by selectTask, and used by claimTask, and by commitTask while
	 * taskDirty is set; -1 means none.
	 */
	public int activeTask = -1;
	public boolean taskDirty = false;
	/**
	 * Task being built by startTask and setTaskGoals, handed to the list by commitTask.
	 */
	public MapData curTask;
	public String curTaskText;
	/**
	 * Box.pool indexes. spawnIdxA and spawnIdxB hold template sprites whose sheets and copies
	 * serve effects. spawnBase to spawnLimit is the range that spawnSprite and hideSpawned work
	 * in, with spawnNext as the search cursor.
	 */
	public static int spawnIdxA;
	public static int spawnIdxB;
	public static int spawnBase;
	public static int spawnNext;
	public static int spawnLimit;
	/**
	 * One row per effect type, indexed by the type itself. Column 0 holds the type while the
	 * effect runs, or 0 when idle; column 1 holds the Box.pool index of its sprite, or -1.
	 * timerStamps holds the start time and duration in ms for the same rows.
	 */
	public static int[][] timerTable = new int[26][2];
	public static long[][] timerStamps = new long[26][2];
	public int storedEffectValue;
	public int lastEffectType;
	/**
	 * Up to 17 {type, value} status hints rebuilt by buildHints, with hintCount entries in use;
	 * hintFlags holds the switches that setHint turns on and clearHints turns off.
	 */
	private int[][] hints = new int[17][2];
	private int hintCount = 0;
	private boolean[] hintFlags = new boolean[17];
	/**
	 * Allowed actions, turned off in groups by restrictActions and all back on by enableActions.
	 */
	public boolean canAttack = true;
	public boolean canSkill = true;
	public boolean canItem = true;
	public boolean canFlee = true;
	/**
	 * Sprites shown for running effects, which hideExtraSprites hides and drops. spawnListeners
	 * holds the SpawnLink pairs that updateTimers drives for effect type 13.
	 */
	public static Vector extraSprites;
	public static Vector spawnListeners;
	/**
	 * casterMode picks how setupSpawn places and draws effect type 13 sprites; casterDir is stored
	 * in their params for the follow-up frame.
	 */
	public int casterMode;
	public int casterDir;
	/**
	 * Shared two-element result buffer for getDirVec and getHandOffset. Each call overwrites it,
	 * so read both values before the next call.
	 */
	private short[] dirBuffer = new short[2];
	public Box casterSprite;
	public int casterSlot;
	/**
	 * Overlay box drawn at the hero by renderGuard; guardSlot chooses its sheet and vertical
	 * anchor.
	 */
	private Box guardSprite;
	private int guardSlot;
	/**
	 * tickCount counts onTick calls since the last reset, and lastTickTime is when the last one
	 * happened; checkCounter zeroes the count after more than 3000 ms without a tick.
	 */
	public static int tickCount = 0;
	public static int tickFlag = 0;
	public static long lastTickTime = 0L;
	/**
	 * Both are set by recalcStats from an equipped weapon's plus. weaponPlus picks the attack
	 * frame rows and frame count, and bigLevel is true above 7.
	 */
	public static boolean bigLevel = false;
	public static byte weaponPlus = 0;
	/**
	 * Frame numbers per animation row. Rows 0 to 3 are the three-frame attack per direction, row 4
	 * holds one attack frame per direction for getAttackFrame, and row 8 is the death frame. Rows
	 * 11 to 14 are the five-frame attack used above plus 7, and rows 15 to 18 the four-frame
	 * attack used above plus 4.
	 */
	public static final byte[][] actionFrames = {
		{2, 3, 5}, {11, 12, 14}, {20, 21, 23},
		{29, 30, 32}, {8, 17, 26, 35}, {37, 37, 37, 37}, {6, 15, 24, 33},
		{37, 37, 37, 37}, {36}, {37}, {37},
		{46, 3, 5, 4, 50},
		{47, 12, 14, 13, 51},
		{48, 21, 23, 22, 52},
		{49, 30, 32, 31, 53},
		{2, 3, 4, 7}, {11, 12, 13, 16},
		{20, 21, 22, 25}, {29, 30, 31, 34}
	};
	/**
	 * frameIndex is the position in the current attack row and frameTimer counts tickAnim calls.
	 * animRunning lets nextFrame advance, and animHold makes isAnimDone report true.
	 */
	private int frameIndex = 0;
	private int frameTimer = 0;
	private boolean animRunning = false;
	private boolean animHold = false;
	/**
	 * Position in equipOrder of the selected skill, or -1 for none; static, so every Hero shares
	 * it.
	 */
	private static int activeIndex = -1;
	public int bodyOffset = 16;

	public static String currentName() {
		return dialogueTable[entryIndex][0];
	}

	public static int getIconId() {
		// Only a third cell counts: a row whose third cell is "7" returns 7, while a two-cell row
		// returns -1.
		if (dialogueTable[entryIndex].length > 2 && dialogueTable[entryIndex][2] != null) {
			return Integer.parseInt(dialogueTable[entryIndex][2]);
		}
		return -1;
	}

	public final void configureEntries() {
		// The dialog type is set before the length check, so it changes even for a row too short
		// to open a panel.
		Game.dialogType = -101;
		if (dialogueTable[entryIndex].length > 1) {
			String text = dialogueTable[entryIndex][1];
			DialogManager.showTextPanel(currentName(), text, getIconId());
			Game.dialogOpen = true;
			Game.inPopup = true;
			// The shop flag is set only when the speaker name equals this literal, which is the
			// name cell of a row in the table.
			if (currentName().equals("\u5546\u4eba")) {
				Game.shopOpen = true;
			}
		}
	}

	public static String getQuestLabel(int index) {
		// Labels are one-based and padded to two digits: index 0 gives Q01, 8 gives Q09 and 9
		// gives Q10.
		if (index < 9) {
			return new StringBuffer().append("Q0").append(index + 1).toString();
		}
		return new StringBuffer().append("Q").append(index + 1).toString();
	}

	public static String getEntryLabel(int index) {
		// Same numbering as getQuestLabel with an E prefix: index 11 gives E12.
		if (index < 9) {
			return new StringBuffer().append("E0").append(index + 1).toString();
		}
		return new StringBuffer().append("E").append(index + 1).toString();
	}

	public static int toItemCode(int offset) {
		// Adds a 1000 offset, so offset 12 gives 1012; addWeaponExp takes the remainder by 1000 to
		// get 12 back.
		return 0x3e8 + offset;
	}

	public final int getTargetX() {
		// The x result uses the vector's second component times 20, and getTargetY uses its first
		// component times 10. So dir 0, with vector (0, -1), gives posX + 20 and posY, and dir 2,
		// with vector (-1, 0), gives posX and posY + 10.
		short[] offset = getDirVec(dir);
		return posX - offset[1] * 20;
	}

	public final int getTargetY() {
		short[] offset = getDirVec(dir);
		return posY - offset[0] * 10;
	}

	public final Box getBody() {
		return sprite;
	}

	public final int getStatus() {
		return 0;
	}

	public final void restoreSpeed() {
		// dispose clears sprite before resetEffects calls this method, so this guard keeps that
		// path from dereferencing null.
		if (sprite == null) {
			return;
		}
		// sprite.steps is kept equal to speed so the box moves at the hero's current speed.
		sprite.steps = speed = maxSpeed;
		Game.showSpeed(speed);
	}

	public final void slowDown(int steps) {
		// A cut smaller than the current speed lowers it: speed 5 minus 2 gives 3. A cut of 5 or
		// more sets both values to 0 and, on that path, does not update the speed display.
		if (steps < speed) {
			sprite.steps = speed -= steps;
			Game.showSpeed(sprite.steps);
			return;
		}
		speed = 0;
		sprite.steps = 0;
	}

	public final void setFrame(int frame) {
		// Writes only sprite.steps, the field that restoreSpeed and slowDown keep equal to speed;
		// speed itself stays as it was.
		sprite.steps = (byte) frame;
	}

	public final void addItemById(int type, int code) {
		// The item lands at bagCursor through appendItem, overwriting that slot, so callers first
		// point bagCursor at a free slot.
		Item item = Item.create(type, code);
		short graphic = Item.graphicOf(type, code);
		// Type 1 items take their picture from Item.weaponGraphic(code + 1) when that returns 0 or
		// more, otherwise from Item.graphicOf. Other types keep whatever graphic Item.create gave
		// them.
		if (type == 1) {
			byte weaponGraphic;
			if ((weaponGraphic = Item.weaponGraphic(code + 1)) > -1) {
				item.graphicId = weaponGraphic;
			} else {
				item.graphicId = graphic;
			}
		}
		appendItem(item);
	}

	private void initSkills() {
		// Builds one SkillData per skill from the parallel SkillData tables for type, cost and
		// cooldown; loadSkills calls this after attrs is swapped in.
		for (int index = 0; index < 12; index++) {
			SkillData skill;
			(skill = new SkillData()).skillType = SkillData.skillTypes[index];
			skill.skillCost = SkillData.skillCosts[index];
			skill.cooldownDuration = SkillData.skillCooldowns[index];
			setEffect(skill, index);
		}

	}

	public final void bindSprite(Box box) {
		setSprite(box);
		// Facing comes from the animation id modulo 4, so an id of 9 faces direction 1.
		dir = (byte) (box.animId % 4);
	}

	public Hero() {
	}

	public Hero(Box box) {
		setSprite(box);
		// The Actor turn counter starts at zero, and the direction follows the box's animation id
		// as in bindSprite.
		remainingTurns = 0;
		dir = (byte) (box.animId % 4);
	}

	public final void addTarget(Combatant combatant) {
		// While isRecent is true, that is within idleLimit ms of time, new targets are ignored.
		if (isRecent(Game.now)) {
			return;
		}
		// When the array is full, DrawUtil.shiftInts supplies a larger one and the capacity
		// becomes itemCount + 10, so a full 10-entry list grows to 20.
		if (itemCount >= targetCap) {
			targetIds = DrawUtil.shiftInts(targetIds, itemCount, 10);
			targetCap = itemCount + 10;
		}
		targetIds[itemCount] = combatant.body.id;
		itemCount++;
	}

	public final void removeTarget(int index) {
		// Entries after the removed one shift left by one and the vacated last slot is set to -1;
		// removing the last entry only clears it. Example: ids [7, 8, 9] with index 0 removed
		// become [8, 9, -1].
		if (index < itemCount - 1) {
			targetIds[index] = -1;
			System.arraycopy(targetIds, index + 1, targetIds, index, itemCount - index - 1);
			targetIds[itemCount - 1] = -1;
			itemCount--;
			return;
		}
		targetIds[index] = -1;
		itemCount--;
	}

	public final void clearTargets() {
		// Only the count is reset; old ids stay in the array but lie past itemCount.
		itemCount = 0;
	}

	public final int getTarget(int index) {
		return targetIds[index];
	}

	public final boolean isRecent(long now) {
		// Example: with time 10000, now 15000 is still recent and 15001 is not, because the test
		// is strictly greater than 5000.
		if (now - time > idleLimit) {
			return false;
		}
		return true;
	}

	public final void resetCombo() {
		combo = 0;
	}

	public final int getRecentValue(int index) {
		return cooldowns[index];
	}

	public final byte getDirection() {
		// Directions 0 to 3 come from dir; any other value falls back to facing.
		switch (dir) {
		case 0:
		case 1:
		case 2:
		case 3:
			return dir;
		default:
			return facing;
		}
	}

	public final void turn(int direction) {
		// Directions 0 to 3 start looping animation 0, 9, 18 or 27 on Box.pool[slot], switching
		// onto that box if needed; other values do nothing.
		switch (direction) {
		case 0:
			setStance(0);
			setAnimation(Box.pool[slot], 0, true);
			return;
		case 1:
			setStance(1);
			setAnimation(Box.pool[slot], 9, true);
			break;
		case 2:
			setStance(2);
			setAnimation(Box.pool[slot], 18, true);
			return;
		case 3:
			setStance(3);
			setAnimation(Box.pool[slot], 27, true);
			return;
		default:
			break;
		}
	}

	public final void setStance(int newStance) {
		// stance is reset to 0 whatever is passed; the argument sets both dir and facing.
		stance = 0;
		dir = (byte) newStance;
		facing = dir;
	}

	/**
	 * Assigns a new sprite to this hero.
	 */
	public final void setSprite(Box box) {
		// The box is claimed for this hero, put on layer 1 and given the current speed as its step
		// count.
		sprite = box;
		sprite.owner = this;
		sprite.layer = 1;
		sprite.steps = speed;
	}

	public final void setPosition(int x, int y) {
		// posX and posY hold the position, and the sprite is given the same values so drawing and
		// logic agree.
		posX = x;
		sprite.x = x;
		posY = y;
		sprite.y = y;
	}

	public final Box getCurrentSprite() {
		return sprite;
	}

	/**
	 * Moves the actor horizontally by the given delta.
	 */
	public final void moveX(int dx) {
		// The delta goes to posX first and the sprite copies the result, so both stay equal.
		posX += dx;
		sprite.x = posX;
	}

	/**
	 * Moves the actor vertically by the given delta.
	 */
	public final void moveY(int dy) {
		posY += dy;
		sprite.y = posY;
	}

	public final int getHeight() {
		// Fixed height. Callers use half of it, 18 after the shift, as the vertical offset for
		// floating text and for the raised guard anchor.
		return 37;
	}

	public final int getDefaultStance() {
		return facing;
	}

	/**
	 * Plays an animation on the hero's sprite.
	 */
	public final void setAnimation(Box box, int frame, boolean loop) {
		// Switching boxes hides the old one, shows the new one and moves it to posX, posY before
		// play starts, so only one body is visible.
		if (sprite != box) {
			sprite.hidden = true;
			box.hidden = false;
			setSprite(box);
			sprite.x = posX;
			sprite.y = posY;
		}
		sprite.play(frame, loop);
	}

	public final int getAttackFrame() {
		// Row 4 holds one frame per direction: 8, 17, 26 or 35.
		return actionFrames[4][getDirection()];
	}

	private void appendItem(Item item) {
		// Writes bag[bagCursor] without checking that the slot is empty.
		bag[bagCursor] = item;
	}

	public static boolean isSpecialItem(Item item) {
		return Item.isEquipType(item.type);
	}

	public final Item getBagItem(int index) {
		return bag[index];
	}

	public final void setBagItemAt(int index, int position) {
		// Copies the inventory item at relative index into absolute bag position. The source slot
		// keeps the same reference, so both slots hold one Item until one is cleared.
		bag[position] = getEquipAt(index);
	}

	public final Item getEquipItem(int index) {
		// Absolute index: 0 to 2 are the slots recalcStats reads as equipment.
		return bag[index];
	}

	public final Item getEquipAt(int index) {
		// Relative index: inventory position 0 is bag[3], so index 5 reads bag[8].
		return bag[3 + index];
	}

	public final void setEquipAt(Item item, int index) {
		bag[3 + index] = item;
	}

	public final void removeEquipAt(int index) {
		// unequipTable reads the item's slotLink, so the slot must hold an item; the quick-slot
		// row is cleared before the slot is emptied.
		unequipTable(bag[3 + index]);
		bag[3 + index] = null;
	}

	public final void removeBagAt(int index) {
		unequipTable(bag[index]);
		bag[index] = null;
	}

	private void swapEquip(int index, int index2) {
		// Swaps two inventory slots by relative index, then points each moved item's quick-slot
		// row at its new index.
		Item item = bag[3 + index2];
		bag[3 + index2] = bag[3 + index];
		bag[3 + index] = item;
		followLink(index);
		followLink(index2);
	}

	// Points the quick slot of the item at bag index to that index.
	private void followLink(int index) {
		// Rows are only touched for items whose slotLink is not -1; empty slots are skipped.
		if (getEquipAt(index) != null && getEquipAt(index).slotLink != -1) {
			equipSlots[getEquipAt(index).slotLink][1] = index;
		}
	}

	public static int getSaleValue(Item item) {
		// Integer division: a price of 99 sells for 19.
		return item.price / 5;
	}

	public static int getSellPrice(int type, int code) {
		// Discount state 1 charges 30 percent, rounded down, so a price of 150 becomes 45.
		if (Game.discountState == 1) {
			return Item.priceOf(type, code) * 30 / 100;
		}
		return Item.priceOf(type, code);
	}

	public static int getSellPriceByType(int type) {
		if (Game.discountState == 1) {
			return Item.priceOfType(type) * 30 / 100;
		}
		return Item.priceOfType(type);
	}

	public static int markOwned(int code) {
		// Searches row by row, stops at the first cell equal to code, marks it 0 and returns its
		// column; -1 means the code is in no recipe row. Codes here are type * 1000 + code, as
		// built by addItemOrRedeem.
		for (int row = 0; row < Item.recipes.length; row++) {
			for (int col = 0; col < Item.recipes[row].length; col++) {
				if (code == Item.recipes[row][col]) {
					cellFlags[row][col] = 0;
					return col;
				}
			}
		}
		return -1;
	}

	public static void addWeaponExp(int weaponId) {
		// The last three digits select a group of five: id 1012 gives code 12, group 2 and member
		// 2. The member's talent gains 1000, the group count stops at 4, and while it is 4
		// showRewardMsg receives the group.
		int code = weaponId % 1000;
		Item.talents[code / 5][code % 5] += 1000;
		if (Item.collectionCounts[code / 5] < 4) {
			Item.collectionCounts[code / 5]++;
		}
		if (Item.collectionCounts[code / 5] >= 4) {
			Game.hero.showRewardMsg(code / 5);
		}
	}

	public final void rebuildEquipTable() {
		// A fresh table drops every earlier link. Rows 0 to 2 are set to point at the three
		// equipment slots, and row 3 is live only when a skill is selected.
		equipSlots = new int[8][2];
		equipSlots[0][0] = 1;
		equipSlots[0][1] = 0;
		equipSlots[1][0] = 1;
		equipSlots[1][1] = 1;
		equipSlots[2][0] = 1;
		equipSlots[2][1] = 2;
		if (activeIndex > -1) {
			equipSlots[3][0] = 1;
			equipSlots[3][1] = equipOrder[activeIndex];
		} else {
			equipSlots[3][0] = 0;
			equipSlots[3][1] = -1;
		}
	}

	public final void refreshEquipTable() {
		// Unlike rebuildEquipTable, this leaves row 3 as it is when no skill is selected.
		if (activeIndex > -1) {
			equipSlots[3][0] = 1;
			equipSlots[3][1] = equipOrder[activeIndex];
		}
	}

	public static void unequipTable(Item item) {
		// Items with slotLink -1 have no row; otherwise the row goes back to state 0 and index -1.
		// The item's own slotLink is left unchanged.
		if (item.slotLink != -1) {
			equipSlots[item.slotLink][0] = 0;
			equipSlots[item.slotLink][1] = -1;
		}
	}

	public final void unlinkEquip(int index) {
		// Only state-2 rows with an index of 0 or more point at an inventory item; that item loses
		// its link while the row keeps its values.
		int bagIndex;
		if (equipSlots[index][0] == 2 && (bagIndex = equipSlots[index][1]) > -1) {
			getEquipAt(bagIndex).slotLink = -1;
		}
	}

	private static void linkEquip(Item fromItem, Item toItem, int index) {
		// The link moves only when the target item has none, so two stacks do not end up sharing
		// one row; the row is then pointed at the target's index.
		if (toItem.slotLink == -1) {
			toItem.slotLink = fromItem.slotLink;
			fromItem.slotLink = -1;
			if (toItem.slotLink != -1) {
				equipSlots[toItem.slotLink][1] = index;
			}
		}
	}

	public static int calcSpeed(int type, int value) {
		// Types 0 to 11 all scale by 23 / 2 with integer division, so value 4 gives 46 and value 3
		// gives 34; any other type gives 1000.
		switch (type) {
		case 0:
			return value * 23 / 2;
		case 1:
			return value * 23 / 2;
		case 2:
			return value * 23 / 2;
		case 3:
			return value * 23 / 2;
		case 4:
			return value * 23 / 2;
		case 5:
			return value * 23 / 2;
		case 6:
			return value * 23 / 2;
		case 7:
			return value * 23 / 2;
		case 8:
			return value * 23 / 2;
		case 9:
			return value * 23 / 2;
		case 10:
			return value * 23 / 2;
		case 11:
			return value * 23 / 2;
		default:
			return 1000;
		}
	}

	public final void updateTick(long now) {
		// Everything inside runs at most once per second of Game time; checkCounter below runs on
		// every call.
		if (now - lastBuffTick > 1000L) {
			if (sustainTimer > 0) {
				sustainTimer--;
				// Passes the negated per-pass amount to hurt, then shows the floating number at
				// half height.
				hurt(-sustainTotal);
				showFloatText(-2, -(getHeight() >> 1));
			}
			lastBuffTick = now;
			// Integer percent: 300 HP of 1050 gives 28, below 40, so a supply item is tried.
			if (100 * curHp / getHpMax() < rescueThreshold) {
				autoUseItem(this);
			}
			// The companion is checked only when Deputy is not reviving and players[1] exists,
			// against the lower threshold of 33.
			if (!Deputy.reviveFlag && Game.players[1] != null && 100 * Game.players[1].curHp / Game.players[1].getHpMax() < rescueThreshold * 5 / 6) {
				autoUseItem(Game.players[1]);
			}
		}
		checkCounter(now);
	}

	public final void updateEffects(long now) {
		// All 12 skills update their cooldowns before the item timers run.
		for (int index = 0; index < 12; index++) {
			effects[index].updateCooldown(now);
		}
		Item.updateTimers(now);
	}

	public final int getEffectValue(int index) {
		// Effect type 15 on equipment sets noSkillCost, making every skill cost 0 until the next
		// recalcStats clears it.
		if (noSkillCost) {
			return 0;
		}
		return effects[index].skillCost;
	}

	public final int getEffectTime(int index) {
		// Whole seconds, rounded down: 2500 ms gives 2.
		return (int) (effects[index].cooldownDuration / 1000L);
	}

	public final int getAttr(int index) {
		return attrs[index];
	}

	/** 技能页可学的技能: 自身技能, 或已得到的副将给予的技能 (equipOrder: 副将 -> 技能) */
	public final boolean canLearn(int skill) {
		for (int index = 0; index < equipOrder.length; index++) {
			// A skill found in equipOrder is learnable only when its Deputy.slotState row has a
			// state other than 0 and 2; skills not listed are always learnable.
			if (equipOrder[index] == skill) {
				return Deputy.slotState[index][0] != 0 && Deputy.slotState[index][0] != 2;
			}
		}
		return true;
	}

	private void setEffect(SkillData skill, int index) {
		effects[index] = skill;
	}

	private void autoUseItem(Actor actor) {
		boolean found;
		// Tries type 0 code 0 first and falls back to type 0 code 1; the tip and animation appear
		// only in the field.
		if (!(found = tryUseItemAt(0, 0, actor))) {
			found = tryUseItemAt(0, 1, actor);
		}
		if (found && inField) {
			Game.showTip("\u81ea\u52a8\u8865\u7ed9", 2);
			setMoveAnim(0, 12, true);
		}
	}

	private boolean tryUseItemAt(int type, int code, Actor actor) {
		// Scans inventory slots from 3 upward and uses the first match; useBagItem takes a
		// relative index, hence index - 3.
		for (int index = 3; index < BAG_SIZE; index++) {
			Item item;
			if ((item = bag[index]) != null && type == item.type && code == item.code) {
				return useBagItem(index - 3, actor);
			}
		}
		return false;
	}

	public final int addExp(int amount) {
		// At level 99 nothing is added and 0 is returned.
		if (charLevel >= 99) {
			return 0;
		}
		// Example: amount 100 with expBonus 20 and Game.expRate 2 gives 100 * 120 / 100 * 2 = 240.
		// The total gains the absolute value, and the companion gets 80 percent, 192.
		int exp = amount * (100 + expBonus) / 100 * Game.expRate;
		expTotal += Math.abs(exp);
		expGain += levelUp();
		if (deputyActive && Deputy.getActiveSlot() != null && !Deputy.reviveFlag) {
			Deputy.getActiveSlot().addExp(exp * 80 / 100);
		}
		return exp;
	}

	private void addExpPercent(int ratio) {
		if (charLevel >= 99) {
			return;
		}
		// Adds a share of the current total: 1000 with ratio 50 becomes 1500. The companion
		// instead gets half of its own experience.
		expTotal += expTotal * ratio / 100;
		expGain += levelUp();
		if (deputyActive && Deputy.getActiveSlot() != null && !Deputy.reviveFlag) {
			Deputy.getActiveSlot().addExp(Deputy.getActiveSlot().exp * 50 / 100);
		}
	}

	public final void addGold(int amount) {
		// Example: 100 with goldBonus 10 and Game.goldRate 1 gives 110; the absolute value is
		// added.
		int value = amount * (100 + goldBonus) / 100 * Game.goldRate;
		gold += Math.abs(value);
	}

	public final void spendGold(int amount) {
		// The absolute value is subtracted, so passing 50 or -50 both spend 50.
		gold -= Math.abs(amount);
	}

	public final void applyPendingRewards() {
		// Entries are {type, code, count}; the queue is emptied after every entry has been passed
		// to addItemSimple.
		if (pendingRewards.size() > 0) {
			for (int index = 0; index < pendingRewards.size(); index++) {
				int[] reward = (int[]) pendingRewards.elementAt(index);
				addItemSimple(reward[0], reward[1], reward[2]);
			}
			pendingRewards.removeAllElements();
		}
	}

	public final boolean addItemWithExtras(int type, int code, int count, int plus, int gem) {
		int freeCount;
		// compactBag packs the inventory and returns the free count; with 10 free, the first empty
		// slot is 51 - 10 = 41, which bagCursor takes. With no free slot the method returns false
		// before stacking is tried.
		if ((freeCount = compactBag()) > 0) {
			bagCursor = BAG_SIZE - freeCount;
			// The limit cursor + 1 makes the stack search cover every packed slot. A new item is
			// created at the cursor only when no stack takes the count, and plus and gem are
			// applied only when above 0.
			if (!tryStackItem(type, code, count, bagCursor + 1)) {
				addItemById(type, code);
				bag[bagCursor].setCount(count);
				if (plus > 0) {
					bag[bagCursor].setPlus(plus);
				}
				if (gem > 0) {
					bag[bagCursor].setGem(gem);
				}
			}
			return true;
		}
		return false;
	}

	public final boolean addItemSimple(int type, int code, int count) {
		int freeCount;
		// Same steps as addItemWithExtras, without plus or gem.
		if ((freeCount = compactBag()) > 0) {
			bagCursor = BAG_SIZE - freeCount;
			if (!tryStackItem(type, code, count, bagCursor + 1)) {
				addItemById(type, code);
				bag[bagCursor].setCount(count);
			}
			return true;
		}
		return false;
	}

	public final boolean addItemOrRedeem(int type, int code, int count, boolean redeem) {
		// With redeem set, a code listed in Item.recipes is marked owned and handed to
		// Game.redeemItem instead of taking a bag slot.
		if (redeem && markOwned(type * 1000 + code) > -1) {
			Game.redeemItem(type, code, count, true);
			return true;
		}
		int freeCount;
		if ((freeCount = compactBag()) > 0) {
			bagCursor = BAG_SIZE - freeCount;
			if (!tryStackItem(type, code, count, bagCursor + 1)) {
				addItemById(type, code);
				bag[bagCursor].setCount(count);
			}
			return true;
		}
		return false;
	}

	public final boolean swapBagSlot(int index) {
		int freeCount;
		if ((freeCount = compactBag()) > 0) {
			// Moves bag[index] into the first free slot after packing and leaves null at index;
			// with no free slot nothing moves.
			bagCursor = BAG_SIZE - freeCount;
			Item item = bag[bagCursor];
			bag[bagCursor] = bag[index];
			bag[index] = item;
			return true;
		}
		return false;
	}

	private boolean tryStackItem(int type, int code, int count, int limit) {
		// Only type 0 stacks, and only while the sum stays below 100: 60 plus 39 stacks, while 60
		// plus 40 goes to a new slot.
		if (type == 0) {
			for (int index = 3; index < limit; index++) {
				Item item;
				if ((item = bag[index]) != null && item.type == 0 && code == item.code && item.count + count < 100) {
					item.addCount(count);
					return true;
				}
			}
		}
		return false;
	}

	public final int countItem(int type, int code) {
		// Sums the counts of every matching stack in the inventory.
		int total = 0;
		for (int index = 3; index < BAG_SIZE; index++) {
			Item item;
			if ((item = bag[index]) != null && type == item.type && code == item.code) {
				total += item.count;
			}
		}
		return total;
	}

	public final void consumeItem(int type, int code, int count) {
		// Only the first matching stack is reduced, and it is removed when its count drops below
		// 1.
		for (int index = 3; index < BAG_SIZE; index++) {
			Item item;
			if ((item = bag[index]) != null && type == item.type && code == item.code) {
				item.setCount(item.count - count);
				if (item.count < 1) {
					removeBagAt(index);
				}
				return;
			}
		}
	}

	public static void applyItemAmount(int amount, Item item) {
		item.setGem(amount);
	}

	// Moves the bag items together to close gaps and returns the number of free slots.
	public final int compactBag() {
		// read walks the old layout and write marks the next packed slot. Both start at 3, so the
		// equipment slots 0 to 2 are never moved.
		int read = 3;
		int write = 3;
		int gap = 0;
		for (int loop = 3; loop < BAG_SIZE; loop++) {
			if (bag[read] == null) {
				gap = 1;
			} else {
				if (gap != 0) {
					// On the first item after a gap, the whole tail shifts down by read - write,
					// the freed top slots are nulled and read jumps back to write. Example: A at
					// 3, null at 4 and B at 5 moves B to 4, and the call returns 51 - 5 = 46.
					System.arraycopy(bag, read, bag, write, BAG_SIZE - read);
					int top;
					for (int clear = top = BAG_SIZE - 1; clear > top - (read - write); clear--) {
						bag[clear] = null;
					}
					read = write;
					gap = 0;
				}
				// Each kept item's quick-slot row is pointed at its new relative index.
				followLink(write - 3);
				write++;
			}
			read++;
		}
		return BAG_SIZE - write;
	}

	public final void mergeItems(int from, int to) {
		// Both indexes are relative. Items with matching type and code merge; any other pair swaps
		// the two slots.
		if (getEquipAt(to) != null && getEquipAt(from).code == getEquipAt(to).code && getEquipAt(from).type == getEquipAt(to).type) {
			if (getEquipAt(from).type == 0 && getEquipAt(to).count < 99) {
				// Stacks cap at 99. With 90 in the target, 5 more merge fully, passing the
				// source's quick-slot link over when the target has none and freeing the source.
				// 20 more fill the target to 99 and leave 11 behind. A full target or a
				// non-stackable match changes nothing.
				int space = 99 - getEquipAt(to).count;
				if (getEquipAt(from).count <= space) {
					linkEquip(getEquipAt(from), getEquipAt(to), to);
					getEquipAt(to).addCount(getEquipAt(from).count);
					removeEquipAt(from);
					return;
				}
				getEquipAt(to).addCount(space);
				getEquipAt(from).setCount(getEquipAt(from).count - space);
				return;
			}
		} else {
			swapEquip(from, to);
		}
	}

	private void addCritPower(int value) {
		critPowerBonus += value;
	}

	public final int getCritDamage() {
		// Hit rate above 100 adds to crit damage: base 150 with hit rate 110 gives 160 plus crit
		// power.
		return baseCritDamage + critPowerBonus + (getHitRate() > 100 ? getHitRate() - 100 : 0);
	}

	public final int getCritChance() {
		// Example: base 2 with getBaseAtk 9 and bonus 3 gives 2 + 9 / 4 + 3 = 7.
		return baseCritChance + getBaseAtk() / 4 + bonusCritChance;
	}

	public final int getBaseAtk() {
		// getBaseAtk, getBaseDef and getBaseSpeed add the bonus to attackStat, strength and
		// agility respectively; getDefense, updateDamage and updateMaxHp build on them.
		return attackStat + bonusAtk;
	}

	public final int getBaseDef() {
		return strength + bonusStr;
	}

	public final int getBaseSpeed() {
		return agility + bonusAgi;
	}

	public final boolean hasPendingExp() {
		if (expGain > 0) {
			return true;
		}
		return false;
	}

	public final void clearPendingExp() {
		expGain = 0;
	}

	public final void gainExp(int amount) {
		// One and a half times with integer division: 7 gives 10.
		addExp(amount * 3 / 2);
	}

	private void updateExpBounds() {
		// Uses the curve for the current level and the next one: at level 1 that is 10 and 35.
		expFloor = expForLevel(charLevel);
		expCeil = expForLevel(charLevel + 1);
	}

	public final int getExpProgress() {
		int progress;
		// A total below the floor reports 0 instead of a negative value.
		if ((progress = expTotal - expFloor) < 0) {
			progress = 0;
		}
		return progress;
	}

	public final int getExpSpan() {
		return expCeil - expFloor;
	}

	// Raises the level while the total experience reaches the next threshold; returns the levels gained.
	private int levelUp() {
		if (this.charLevel >= 99) {
			return 0;
		}
		int oldLevel = this.charLevel;
		// Levels climb one at a time while the total covers the next threshold. With 90 experience
		// at level 1, the thresholds 35 and 80 pass but 150 does not, so the level becomes 3 and
		// the result is 2.
		while (expTotal >= expForLevel(this.charLevel + 1)) {
			this.charLevel++;
		}
		if (oldLevel < this.charLevel) {
			return this.charLevel - oldLevel;
		}
		return 0;
	}

	public final int expForLevel(int lv) {
		return calcExpForLevel(lv);
	}

	private static int calcExpForLevel(int lv) {
		// Cubic curve lv(lv + 1)(lv + 5) * 5 / 6: level 1 gives 10, level 2 gives 35, level 3
		// gives 80 and level 99 gives 858000.
		return lv * (lv + 1) * (lv + 5) * 5 / 6;
	}

	public final void applyLevelGains() {
		// Each pending level adds 4 prestige, and rank rises by the difference of pointsForLevel,
		// which equals the levels gained; 2 levels give +8 and +2. expGain is left for
		// clearPendingExp.
		int gained = expGain;
		prestige += gained * 4;
		int oldLevel = charLevel - gained;
		int points;
		if ((points = pointsForLevel(charLevel) - pointsForLevel(oldLevel)) > 0) {
			rank += points;
		}
	}

	private static int pointsForLevel(int lv) {
		return lv + 1;
	}

	public final void initNewGame() {
		charLevel = 1;
		gold = 2000;
		// The total starts at the level 1 threshold, 10, so progress within the level starts at 0.
		expTotal = expForLevel(charLevel);
		updateExpBounds();
		prestige = 1;
		rank = 1;
		agility = 10;
		attackStat = 1;
		strength = 5;
		// Starts crit chance at 0, while initStats and resetStats use 2.
		baseCritChance = 0;
		baseCritDamage = 150;
		speed = 5;
		maxSpeed = 5;
		Game.showSpeed(speed);
	}

	public final void clearSlotRefs() {
		for (int index = 0; index < 3; index++) {
			// slotRefs is an Actor field; its first three entries are set to -1.
			slotRefs[index] = -1;
		}
	}

	public final void initStats(int agility, int attackStat, int strength) {
		// Sets the base stats directly, then the crit values, speed and experience bounds;
		// recalcStats is not called here.
		this.agility = agility;
		this.attackStat = attackStat;
		this.strength = strength;
		baseCritChance = 2;
		baseCritDamage = 150;
		speed = 5;
		maxSpeed = 5;
		Game.showSpeed(speed);
		updateExpBounds();
	}

	public final void resetStats() {
		agility = 10;
		attackStat = 1;
		strength = 5;
		baseCritChance = 2;
		baseCritDamage = 150;
		// Prestige and rank drop back to the current level and the skill levels are zeroed; after
		// loadSkills this also zeroes Game.savedSkillLevels, which is the same array.
		prestige = charLevel;
		rank = charLevel;
		for (int index = 0; index < attrs.length; index++) {
			attrs[index] = 0;
		}
		recalcStats();
	}

	private void updateMaxHp() {
		// Agility 10 gives 10 * 100 + 50 = 1050 base HP.
		baseMaxHp = getBaseSpeed() * 100 + 50;
	}

	public final int getHpMax() {
		return baseMaxHp + bonusHp;
	}

	private void updateMaxMp() {
		// Base MP is a flat 100; only the bonus changes the maximum.
		baseMaxMp = 100;
	}

	public final int getMpMax() {
		return baseMaxMp + bonusMp;
	}

	private void updateDamage() {
		// Strength 5 gives 50 base damage.
		baseDamage = getBaseDef() * 10;
	}

	public final int getDamage() {
		return baseDamage + bonusPower;
	}

	private void updateDefense() {
		baseDefense = 20;
	}

	public final int getDefense() {
		// attackStat 1 adds nothing and each point above it adds 15, so attackStat 3 gives 2 * 15
		// + 20 = 50 before bonuses.
		return (getBaseAtk() - 1) * 15 + baseDefense + bonusDefense;
	}

	public final int getHitRate() {
		// Base hit rate 80 and guard rate 10 are fixed; only bonuses change them.
		return 80 + bonusHitRate;
	}

	public final int getGuardRate() {
		return 10 + bonusGuard;
	}

	private void applySetBonus(int setId) {
		// Each attribute of the set goes through applyEffect, and recalcStats calls this once for
		// each equipped piece that carries a set id.
		short size = Item.setSize(setId);
		for (int index = 0; index < size; index++) {
			applyEffect(Item.setAttrType(setId, index), Item.setAttrValue(setId, index));
		}
	}

	public final void recalcStats() {
		// Bonuses are zeroed first so repeated calls do not stack. Each equipped piece then adds
		// its attributes plus the plus-level bonus, and only after that are the base values
		// rebuilt and HP and MP clamped.
		clearBonuses();
		Item weapon;
		if ((weapon = getEquipItem(0)) != null) {
			// The weapon's plus drives the attack animation: above 4 it selects the four-frame
			// rows, and above 7 the five-frame rows and bigLevel.
			weaponPlus = (byte) weapon.plus;
			if (weaponPlus > 7) {
				bigLevel = true;
			} else {
				bigLevel = false;
			}
			Game.setWeaponIcon(weapon.graphicId);
			for (int index = 0; index < weapon.statCount(); index++) {
				int bonus = Item.plusBonus(weapon.statType(index), weapon.type, weapon.grade, weapon.plus);
				// Percentage effects read getDamage and getDefense here, while bonuses are still
				// being added and before updateDamage runs, so their result depends on what has
				// been applied so far.
				applyEffect(weapon.statType(index), weapon.statValue(index) + bonus);
			}
			if (weapon.setId > -1) {
				applySetBonus(weapon.setId);
			}
			hasWeapon = true;
		} else {
			hasWeapon = false;
		}
		Item armor;
		if ((armor = getEquipItem(1)) != null) {
			for (int index = 0; index < armor.statCount(); index++) {
				int bonus = Item.plusBonus(armor.statType(index), armor.type, armor.grade, armor.plus);
				applyEffect(armor.statType(index), armor.statValue(index) + bonus);
			}
			if (armor.setId > -1) {
				applySetBonus(armor.setId);
			}
		}
		Item accessory;
		if ((accessory = getEquipItem(2)) != null) {
			for (int index = 0; index < accessory.statCount(); index++) {
				int bonus = Item.plusBonus(accessory.statType(index), accessory.type, accessory.grade, accessory.plus);
				applyEffect(accessory.statType(index), accessory.statValue(index) + bonus);
			}
			if (accessory.setId > -1) {
				applySetBonus(accessory.setId);
			}
		}
		// HP depends on agility bonuses, damage on strength bonuses and defense on attack bonuses,
		// so these must follow the equipment pass.
		updateMaxHp();
		updateMaxMp();
		updateDamage();
		updateDefense();
		clampHpMp();
	}

	private void clampHpMp() {
		// Only lowers values; a raised maximum does not refill HP or MP.
		if (curHp > getHpMax()) {
			curHp = getHpMax();
		}
		if (mp > getMpMax()) {
			mp = getMpMax();
		}
	}

	private void clearBonuses() {
		// Resets the bonus fields that applyEffect accumulates from equipment, including lifesteal
		// from Actor.
		bonusHp = 0;
		bonusMp = 0;
		bonusStr = 0;
		bonusDefense = 0;
		bonusAgi = 0;
		bonusAtk = 0;
		bonusPower = 0;
		bonusHitRate = 0;
		bonusGuard = 0;
		bonusCritChance = 0;
		critPowerBonus = 0;
		luckBonus = 0;
		goldBonus = 0;
		expBonus = 0;
		lifesteal = 0;
		noSkillCost = false;
		stunBonus = 0;
		poisonBonus = 0;
		counterBonus = 0;
		healOverTime = 0;
	}

	public final void loadSkills() {
		// attrs then refers to the saved array itself, so skill level changes write through to
		// Game.savedSkillLevels.
		attrs = Game.savedSkillLevels;
		initSkills();
	}

	public final boolean useBagItem(int index, Actor actor) {
		Item item;
		// The index is relative to the inventory, and only items with a count of 1 or more are
		// used.
		if ((item = getEquipAt(index)) != null && item.count > 0) {
			for (int i = 0; i < item.statCount(); i++) {
				if (actor == this) {
					// For the hero, every attribute goes through applyEffect, and the first one
					// that refuses returns false before the count is reduced.
					if (!applyEffect(item.statType(i), item.statValue(i))) {
						return false;
					}
				} else {
					// For another actor only flat heals 14 and 24 and percent heal 26 apply. Type
					// 26 uses this hero's maximum HP, so value 30 with a 1050 maximum passes -315
					// to the actor's hurt.
					switch (item.statType(i)) {
					case 14:
					case 24:
						actor.hurt(-item.statValue(i));
						actor.showFloatText(-2, -(actor.getHeight() >> 1));
						break;
					case 26:
						lastEffectType = 26;
						actor.hurt(-item.statValue(i) * getHpMax() / 100);
						actor.showFloatText(-2, -(actor.getHeight() >> 1));
						break;
					default:
						break;
					}
				}
			}
			// One use costs one unit; an emptied stack is removed along with its quick-slot link.
			item.setCount(item.count - 1);
			if (item.count < 1) {
				removeEquipAt(index);
			}
			return true;
		}
		return false;
	}

	public final void levelStats() {
		// Each level above 1 adds one agility, one attack and two strength, so level 5 gives 14, 5
		// and 13. Then stats are rebuilt, HP and MP refilled and the experience bounds moved.
		agility = 10 + (charLevel - 1);
		attackStat = 1 + (charLevel - 1);
		strength = 5 + (charLevel - 1) * 2;
		recalcStats();
		refillHpMp();
		updateExpBounds();
	}

	public final void refillHpMp() {
		curHp = getHpMax();
		mp = getMpMax();
	}

	// Applies one attribute of an item or equipment; returns false when it could not be used.
	private boolean applyEffect(int type, int value) {
		boolean used = true;
		// Reset here so that only types 26, 27, 28, 39, 40 and 41 leave their number for the
		// caller to read.
		lastEffectType = 0;
		switch (type) {
		case 1:
			addPower(value);
			break;
		case 2:
			addDefense(value);
			break;
		case 3:
			addAgility(value);
			break;
		case 4:
			addStrength(value);
			break;
		case 5:
			addAttackStat(value);
			break;
		case 6:
			addHpBonus(value);
			break;
		case 7:
			addMpBonus(value);
			break;
		case 8:
			addCritChance(value);
			break;
		case 9:
			addCritPower(value);
			break;
		case 10:
			addLifesteal(value);
			break;
		case 11:
			addGuard(value);
			break;
		case 12:
			addHitRate(value);
			break;
		case 13:
			addGoldBonus(value);
			break;
		case 14:
		case 24:
			// The negated value is passed to hurt for these flat HP items.
			hurt(-value);
			showFloatText(-2, -(getHeight() >> 1));
			break;
		case 15:
			noSkillCost = true;
			break;
		case 16:
			addExpBonus(value);
			break;
		case 18:
			addAttackPctBonus(value);
			break;
		case 19:
			addDefensePct(value);
			break;
		case 20:
			poisonBonus += value;
			break;
		case 21:
			stunBonus += value;
			break;
		case 22:
			healOverTime += value;
			break;
		case 23:
			counterBonus += value;
			break;
		case 25:
			healMp(value);
			break;
		case 26:
			lastEffectType = 26;
			hurt(-value * getHpMax() / 100);
			showFloatText(-2, -(getHeight() >> 1));
			break;
		case 27:
			lastEffectType = 27;
			healMp(value * getMpMax() / 100);
			break;
		case 28:
			lastEffectType = 28;
			startSustain(5, value);
			break;
		case 30:
			addLuck(value);
			break;
		case 31:
			// Type 31 returns to Game.returnPoint only in the field; elsewhere it shows a tip and
			// reports failure, so useBagItem keeps the item.
			if (inField) {
				Game.changeMap(Game.returnPoint, -1, -1, -1, false, false);
				break;
			}
			Game.showTip("\u63d0\u793a:\u65e0\u9700\u4f7f\u7528\uff01", 2);
			used = false;
			break;
		case 39:
			lastEffectType = 39;
			startLinkSustain(8, value);
			break;
		case 40:
			lastEffectType = 40;
			// The item counts as used only when Deputy.revive reports success.
			used = Deputy.revive();
			break;
		case 41:
			lastEffectType = 41;
			this.storedEffectValue = value;
			break;
		// Unlisted types, such as 17 and 29, do nothing and still count as used.
		default:
			break;
		}
		return used;
	}

	private void addPower(int value) {
		bonusPower += value;
	}

	private void addAttackPctBonus(int percent) {
		// Adds a share of the current damage: 200 with 50 percent adds 100.
		bonusPower += getDamage() * percent / 100;
	}

	private static void addDeputyBonus(int value) {
		Deputy.bonusPercent += value;
	}

	private void addDefense(int value) {
		bonusDefense += value;
	}

	private void addDefensePct(int percent) {
		// Adds a share of the current defense, worked out the same way.
		bonusDefense += getDefense() * percent / 100;
	}

	private void addStrength(int value) {
		bonusStr += value;
	}

	private void addAgility(int value) {
		bonusAgi += value;
	}

	private void addCritChance(int value) {
		bonusCritChance += value;
	}

	private void addGuard(int value) {
		bonusGuard += value;
	}

	private void addExpBonus(int value) {
		expBonus += value;
	}

	private void addLuck(int value) {
		luckBonus += value;
	}

	private void addGoldBonus(int value) {
		goldBonus += value;
	}

	private void addLifesteal(int value) {
		lifesteal += value;
	}

	public final void healHp(int amount) {
		curHp += amount;
		int max = getHpMax();
		if (curHp >= max) {
			curHp = max;
		}
	}

	// Spreads a percentage of max HP as healing over the given number of seconds.
	private void startSustain(int turns, int percent) {
		// Blends what is left of an earlier heal into the new one. 20 per pass with 3 passes left,
		// plus 10 percent of 1000 over 5 passes, gives (60 + 100) / 5 = 32 per pass for 5 passes.
		sustainTotal = (sustainTotal * this.sustainTimer + percent * getHpMax() / 100) / turns;
		this.sustainTimer = turns;
	}

	private void startLinkSustain(int turns, int percent) {
		// Same blending as startSustain, sized from the target's maximum HP; without a target
		// nothing changes.
		if (target == null) {
			return;
		}
		linkHeal = (linkHeal * linkHealTimer + percent * target.getHpMax() / 100) / turns;
		linkHealTimer = turns;
	}

	public final void healMp(int amount) {
		mp += amount;
		int max = getMpMax();
		if (mp >= max) {
			mp = max;
		}
	}

	private void addAttackStat(int value) {
		bonusAtk += value;
	}

	private void addHpBonus(int value) {
		bonusHp += value;
	}

	private void addMpBonus(int value) {
		bonusMp += value;
	}

	private void addHitRate(int value) {
		bonusHitRate += value;
	}

	private void addHitRatePct(int percent) {
		// Hit rate 80 with 50 percent adds 40.
		bonusHitRate += getHitRate() * percent / 100;
	}

	public final void startTask(int id, String title, String text, boolean show) {
		// A new task starts ready and without goals, and setTaskGoals clears ready. The text
		// becomes the shown task text only when show is set.
		curTask = new MapData();
		curTask.ready = true;
		curTask.id = id;
		curTask.title = title;
		curTask.description = text;
		if (show) {
			curTaskText = text;
		}
	}

	public final void setTaskGoals(int[] targets, int[] notify, int[] required, int[] progress) {
		// The four arrays are parallel, one entry per goal, and progressTask reads them by the
		// same index, so they must have the same length.
		curTask.ready = false;
		curTask.count = targets.length;
		curTask.targets = targets;
		curTask.notify = notify;
		curTask.required = required;
		curTask.progress = progress;
	}

	public final void setTaskGold(int amount) {
		curTask.goldReward = amount;
	}

	public final void setTaskExp(int amount) {
		curTask.expReward = amount;
	}

	public final void addTaskReward(int type, int code, int count) {
		curTask.addReward(type, code, count);
	}

	public final void commitTask(int giverId) {
		// A new task joins the list. After updateTask has matched an existing task, the giver goes
		// to tasks[activeTask], which selectTask sets, so the updated task must also be the
		// selected one.
		if (!taskDirty) {
			curTask.giverId = giverId;
			addTask(curTask);
			return;
		}
		tasks[activeTask].giverId = giverId;
		taskDirty = false;
	}

	public final void markTaskDone(int id) {
		addDoneTask(id);
	}

	public final void claimTask() {
		if (activeTask < 0) {
			return;
		}
		// The reward items need one free slot each; with too few, the task stays and a tip
		// appears.
		if (compactBag() >= tasks[activeTask].pointCount) {
			grantRewards(tasks[activeTask]);
			addDoneTask(tasks[activeTask].id);
			removeTask(activeTask);
			return;
		}
		Game.showTip("\u63d0\u793a:\u80cc\u5305\u5df2\u6ee1\uff01", 1);
	}

	private void grantRewards(MapData task) {
		// Builds a notice of lines separated by |: experience and gold lines appear only when
		// above 0, followed by one line per reward item.
		StringBuffer buffer = new StringBuffer();
		addExp(task.expReward);
		addGold(task.goldReward);
		if (task.expReward > 0) {
			buffer.append("\u7ecf\u9a8c +");
			buffer.append(task.expReward);
			buffer.append("|");
		}
		if (task.goldReward > 0) {
			buffer.append("\u91d1\u94b1 +");
			buffer.append(task.goldReward);
			buffer.append("|");
		}
		for (int index = 0; index < task.pointCount; index++) {
			addItemSimple(task.points[index][0], task.points[index][1], task.points[index][2]);
			buffer.append(Item.getName(task.points[index][0], task.points[index][1]));
			buffer.append(" x");
			buffer.append(task.points[index][2]);
			buffer.append("|");
		}
		Game.showNotice(new StringBuffer().append("\u83b7\u5f97|").append(buffer.toString()).toString(), 2);
	}

	public final void updateTask(int id, String title, String text, boolean show) {
		// A matching task keeps its title or text when the new value is null, becomes ready and
		// sets taskDirty for commitTask; with no match a new task is started instead.
		for (int index = 0; index < taskCount; index++) {
			if (tasks[index].id == id) {
				if (title != null) {
					tasks[index].title = title;
				}
				if (text != null) {
					tasks[index].description = text;
					if (show) {
						curTaskText = text;
					}
				}
				tasks[index].ready = true;
				taskDirty = true;
				return;
			}
		}
		startTask(id, title, text, show);
	}

	public final void updateTaskGoals(int id, int[] targets, int[] notify, int[] required, int[] progress) {
		// Does nothing when no task has the id.
		for (int index = 0; index < taskCount; index++) {
			if (tasks[index].id == id) {
				tasks[index].ready = false;
				tasks[index].count = targets.length;
				tasks[index].targets = targets;
				tasks[index].notify = notify;
				tasks[index].required = required;
				tasks[index].progress = progress;
				return;
			}
		}
	}

	private void addTask(MapData task) {
		// Grows five slots at a time: a full list of 5 becomes 10.
		if (taskCount >= taskCap) {
			MapData[] grown = new MapData[taskCount + 5];
			System.arraycopy(tasks, 0, grown, 0, taskCount);
			tasks = new MapData[taskCount + 5];
			tasks = grown;
			taskCap = taskCount + 5;
		}
		tasks[taskCount] = task;
		taskCount++;
	}

	private void removeTask(int index) {
		// Later tasks shift left by one and the freed last slot is cleared.
		if (index < taskCount - 1) {
			tasks[index] = null;
			System.arraycopy(tasks, index + 1, tasks, index, taskCount - index - 1);
			tasks[taskCount - 1] = null;
			taskCount--;
			return;
		}
		tasks[index] = null;
		taskCount--;
	}

	public final int findTask(int id) {
		for (int index = 0; index < taskCount; index++) {
			if (tasks[index].id == id) {
				return index;
			}
		}
		return -1;
	}

	public final int selectTask(int id) {
		// A match becomes the task that claimTask and commitTask act on, and its state is
		// returned; with no match the result is -1 and activeTask is left unchanged.
		for (int index = 0; index < taskCount; index++) {
			if (tasks[index].id == id) {
				activeTask = index;
				return tasks[index].state;
			}
		}
		return -1;
	}

	public final void setTaskState(int id, int state) {
		for (int index = 0; index < taskCount; index++) {
			if (tasks[index].id == id) {
				tasks[index].state = state;
				return;
			}
		}
	}

	private void addDoneTask(int id) {
		if (doneCount >= doneCap) {
			short[] grown = new short[doneCount + 5];
			System.arraycopy(doneTasks, 0, grown, 0, doneCount);
			doneTasks = new short[doneCount + 5];
			doneTasks = grown;
			doneCap = doneCount + 5;
		}
		doneTasks[doneCount] = (short) id;
		doneCount++;
	}

	public final int findDoneTask(int id) {
		for (int index = 0; index < doneCount; index++) {
			if (doneTasks[index] == id) {
				return index;
			}
		}
		return -1;
	}

	private static boolean isTaskComplete(MapData task) {
		// No required list means the task is complete; otherwise every goal must reach its
		// required count.
		if (task.required == null) {
			return true;
		}
		for (int index = 0; index < task.required.length; index++) {
			if (task.progress[index] < task.required[index]) {
				return false;
			}
		}
		return true;
	}

	public final boolean isTaskCompleteAt(int index) {
		MapData task;
		if ((task = tasks[index]).required == null) {
			return true;
		}
		for (int i = 0; i < task.required.length; i++) {
			if (task.progress[i] < task.required[i]) {
				return false;
			}
		}
		return true;
	}

	public final boolean isTaskReady(int index) {
		// A negative index, as activeTask holds when nothing is selected, reports not ready.
		if (index < 0) {
			return false;
		}
		return tasks[index].ready;
	}

	// Adds progress to the first task goal matching the target; returns 1 if counted, 0 if already full, -1 if none matched.
	public final int progressTask(int targetId, int amount) {
		int result = 0;
		// Amounts below 1 count as 1. Only the first goal, in the first task, that lists the
		// target is advanced.
		if (amount < 1) {
			amount = 1;
		}
		for (int index = 0; index < taskCount; index++) {
			if (tasks[index].targets != null) {
				MapData task = tasks[index];
				for (int goal = 0; goal < task.targets.length; goal++) {
					if (task.targets[goal] == targetId) {
						task.progress[goal] += amount;
						int counted;
						// Progress is clamped at the requirement. With 4 of 5, one more counts and
						// returns 1; the next one is clamped and returns 0.
						if (task.progress[goal] > task.required[goal]) {
							task.progress[goal] = task.required[goal];
							counted = 0;
						} else {
							counted = 1;
						}
						if (counted == 1 && task.notify[goal] == 1) {
							Game.showNotice(new StringBuffer().append("\u83b7\u5f97|").append(targetNames[task.targets[goal]]).toString(), 2);
						}
						// The ready flag makes the completion notice appear only once per task.
						if (!task.ready && isTaskComplete(task)) {
							task.ready = true;
							Game.refreshStatus();
							Game.showNotice("\u4efb\u52a1\u5b8c\u6210", 3);
						}
						return counted;
					}
				}
			}
		}
		return -1;
	}

	public final void dispose() {
		// Tasks and bag items are released before the arrays are dropped. resetEffects runs last
		// and ends in restoreSpeed, which checks for the cleared sprite.
		for (int index = 0; index < tasks.length; index++) {
			if (tasks[index] != null) {
				tasks[index].release();
			}
		}
		tasks = null;
		doneTasks = null;
		curTask = null;
		curTaskText = null;
		sprite = null;
		targetIds = null;
		cooldowns = null;
		guard = null;
		weaponSprite = null;
		attrs = null;
		effects = null;
		for (int index = 0; index < bag.length; index++) {
			if (bag[index] != null) {
				bag[index].release();
			}
		}
		bag = null;
		Item.itemTexts = null;
		Item.itemFlags = null;
		Item.itemStats = null;
		resetEffects();
	}

	public final void paint(Graphics graphics, int x, int y) {
		// The status is drawn with the negated offsets, then the guard overlay, which is hidden
		// once its animation finishes.
		paintStatus(graphics, 0 - x + 0, 0 - y + 0);
		renderGuard(graphics, x, y);
		if (isGuardFinished()) {
			hideGuard();
		}
		// While still within idleLimit of time, the guard animation is restarted on each paint.
		if (isRecent(Game.now)) {
			setMoveAnim(0, 12, false);
		}
		// On the last attack frame while sprite.action is 9, screen effect 3 is set at level 1.
		if (isLastFrame() && sprite.action == 9) {
			Game.setScreenEffect(3);
			Game.setEffectLevel(1);
		}
		renderCaster(graphics);
	}

	public final int getHintCount() {
		return hintCount;
	}

	public final int getHintType(int index) {
		return hints[index][0];
	}

	public final int getHintValue(int index) {
		return hints[index][1];
	}

	public final void enableActions() {
		canAttack = true;
		canSkill = true;
		canItem = true;
		canFlee = true;
	}

	public final void restrictActions(int type) {
		// 104 blocks attack and skill, 105 blocks all four and 107 blocks items; other codes
		// change nothing. Restrictions add up until enableActions.
		if (type == 104) {
			canAttack = false;
			canSkill = false;
			return;
		}
		if (type == 105) {
			canAttack = false;
			canSkill = false;
			canItem = false;
			canFlee = false;
			return;
		}
		if (type == 107) {
			canItem = false;
		}
	}

	private void addHint(int type, int value) {
		// Type 25 is kept only when its skill effect value is at least the random roll, so a value
		// of 100 keeps it for any roll up to 100.
		if (type == 25) {
			if (SkillData.skillEffectValue(type, value) < Game.randomInt(0, 100)) {
				return;
			}
		} else if (type == 114) {
			if (100 < Game.randomInt(0, 100)) {
				return;
			}
		}
		hints[hintCount][0] = type;
		hints[hintCount][1] = value;
		hintCount++;
		// After the 17th hint the count goes back to 0, so later hints overwrite from the first
		// slot.
		if (hintCount >= 17) {
			resetHintCount();
		}
	}

	public final void markActiveHints() {
		// 113 is set when frameIndex is 2, 109 and 105 only with poison or stun bonuses, and 106
		// on every call.
		if (frameIndex != 1 && frameIndex == 2) {
			setHint(113);
		}
		if (poisonBonus > 0) {
			setHint(109);
		}
		if (stunBonus > 0) {
			setHint(105);
		}
		setHint(106);
	}

	public final void buildHints() {
		// Rebuilt from scratch on each call: lifesteal, healOverTime and each set flag add one
		// hint, with some values taken from attrs, and then updateTimers adds hints for running
		// effects.
		resetHintCount();
		if (lifesteal > 0) {
			addHint(110, 1);
		}
		if (hintFlags[4]) {
			addHint(113, 1);
		}
		if (hintFlags[5]) {
			addHint(114, 1);
		}
		if (hintFlags[6]) {
			addHint(26, storedEffectValue);
		}
		if (hintFlags[12]) {
			addHint(106, 1);
		}
		if (hintFlags[13]) {
			addHint(105, stunBonus);
		}
		if (hintFlags[14]) {
			addHint(109, poisonBonus);
		}
		if (healOverTime > 0) {
			addHint(112, healOverTime);
		}
		if (hintFlags[7]) {
			addHint(14, attrs[13]);
		}
		if (hintFlags[8]) {
			addHint(15, attrs[14]);
		}
		if (hintFlags[9]) {
			addHint(16, attrs[15]);
		}
		if (hintFlags[10]) {
			addHint(17, attrs[16]);
		}
		if (hintFlags[11]) {
			addHint(18, attrs[17]);
		}
		if (hintFlags[0]) {
			addHint(2, attrs[1]);
		}
		if (hintFlags[1]) {
			addHint(1, attrs[0]);
		}
		if (hintFlags[2]) {
			addHint(4, attrs[3]);
		}
		if (hintFlags[3]) {
			addHint(5, attrs[4]);
		}
		updateTimers();
	}

	public final void setHint(int type) {
		// Maps a hint type to its flag: 2, 1, 4, 5, 113, 114, 26, 14 to 18 and 106 use flags 0 to
		// 12 in that order, 105 uses 13 and 109 uses 14; other types set nothing.
		if (type == 2) {
			hintFlags[0] = true;
		} else if (type == 1) {
			hintFlags[1] = true;
		} else if (type == 4) {
			hintFlags[2] = true;
		} else if (type == 5) {
			hintFlags[3] = true;
		} else if (type == 113) {
			hintFlags[4] = true;
		} else if (type == 114) {
			hintFlags[5] = true;
		} else if (type == 26) {
			hintFlags[6] = true;
		} else if (type == 14) {
			hintFlags[7] = true;
		} else if (type == 15) {
			hintFlags[8] = true;
		} else if (type == 16) {
			hintFlags[9] = true;
		} else if (type == 17) {
			hintFlags[10] = true;
		} else if (type == 18) {
			hintFlags[11] = true;
		} else if (type == 106) {
			hintFlags[12] = true;
		}
		if (type == 105) {
			hintFlags[13] = true;
		}
		if (type == 109) {
			hintFlags[14] = true;
		}
	}

	public final void clearHints() {
		for (int index = 0; index < hintFlags.length; index++) {
			hintFlags[index] = false;
		}
	}

	private void resetHintCount() {
		hintCount = 0;
	}

	private void addLink(Box box) {
		// The list is created on first use; each link starts with only its owner box.
		if (spawnListeners == null) {
			spawnListeners = new Vector();
		}
		spawnListeners.addElement(new SpawnLink(box));
	}

	private static void startTimer(int index, long duration) {
		// Column 0 takes the row number, so the row marks its own type as running; setupSpawn
		// fills the sprite index in column 1 where an effect has one.
		timerTable[index][0] = index;
		timerStamps[index][0] = Game.now;
		timerStamps[index][1] = duration;
	}

	public static void stopTimer(int index) {
		// Rows without a sprite return at once; otherwise the sprite is hidden and disarmed and
		// the row reset to idle.
		if (timerTable[index][1] < 0) {
			return;
		}
		Box.pool[timerTable[index][1]].active = false;
		Box.pool[timerTable[index][1]].lifeTime = -1L;
		Box.pool[timerTable[index][1]].hidden = true;
		timerStamps[index][0] = Game.now;
		timerStamps[index][1] = 0L;
		timerTable[index][1] = -1;
		timerTable[index][0] = 0;
	}

	public static Vector getExtraSprites() {
		// Created on first use, so callers get a list rather than null.
		if (extraSprites == null) {
			extraSprites = new Vector();
		}
		return extraSprites;
	}

	private static void addExtraSprite(Box box) {
		if (extraSprites == null) {
			extraSprites = new Vector();
		}
		extraSprites.addElement(box);
	}

	private static void releaseLinks() {
		if (spawnListeners == null) {
			return;
		}
		for (int index = 0; index < spawnListeners.size(); index++) {
			((SpawnLink) spawnListeners.elementAt(index)).release();
		}
	}

	private void hideExtraSprites() {
		// Walks from the end so that removing an element does not shift the ones not yet visited.
		for (int index = getExtraSprites().size() - 1; index >= 0; index--) {
			Box sprite = (Box) getExtraSprites().elementAt(index);
			sprite.hidden = true;
			getExtraSprites().removeElementAt(index);
		}
	}

	private void updateTimers() {
		// Types 3, 6 and 25 keep their sprite on the hero, add a hint on each call, and expire
		// once the elapsed time exceeds the duration: started at 1000 with 35000, they end after
		// 36000.
		for (int index = 0; index < timerTable.length; index++) {
			int type;
			switch (type = timerTable[index][0]) {
			case 3:
			case 6:
			case 25:
				Box.pool[timerTable[index][1]].x = sprite.x;
				Box.pool[timerTable[index][1]].y = sprite.y;
				addHint(type, attrs[type - 1]);
				if (timerStamps[index][1] < Game.now - timerStamps[index][0]) {
					timerStamps[index][0] = Game.now;
					timerStamps[index][1] = 0L;
					timerTable[index][1] = -1;
					timerTable[index][0] = 0;
				}
				break;
			case 13:
				// Links whose owner lifeTime is -1 are released and removed, with i stepped back
				// so the next link is not skipped. A visible owner that has finished animation 0
				// switches to looping animation 1 and spawns its follow-up.
				for (int i = 0; i < spawnListeners.size(); i++) {
					SpawnLink link;
					if ((link = (SpawnLink) spawnListeners.elementAt(i)).owner.lifeTime == -1L) {
						link.release();
						spawnListeners.removeElementAt(i);
						i--;
					} else if (!link.owner.hidden && link.owner.finished && link.owner.animId == 0) {
						link.owner.drawMode = 0;
						link.owner.play(1, true);
						link.owner.active = true;
						// params[2] of 0 uses params[3] as the frame directly; otherwise
						// linkedAnim turns the stored direction into a frame, so casterDir 2 gives
						// 29 and -1 gives 26.
						if (link.owner.params[2] == 0) {
							spawnSprite(13, link.owner.params[3], false, link);
						} else {
							spawnSprite(13, linkedAnim(link.owner.params[3]), false, link);
						}
					}
				}
				// Row 13 stays running until every link is gone and the duration has passed.
				if (spawnListeners.size() == 0 && timerStamps[index][1] < Game.now - timerStamps[index][0]) {
					timerStamps[index][0] = Game.now;
					timerStamps[index][1] = 0L;
					timerTable[index][1] = -1;
					timerTable[index][0] = 0;
				}
				break;
			case 21:
				if (timerStamps[index][1] < Game.now - timerStamps[index][0]) {
					timerStamps[index][0] = Game.now;
					timerStamps[index][1] = 0L;
					timerTable[index][1] = -1;
					timerTable[index][0] = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	public final void resetEffects() {
		// Every timer row goes idle, links and extra sprites are hidden and dropped, and hints are
		// cleared. Spawned pool sprites are then hidden, and Actor state and speed restored.
		for (int index = 0; index < timerTable.length; index++) {
			timerTable[index][0] = 0;
			timerTable[index][1] = -1;
		}
		releaseLinks();
		spawnListeners = null;
		hideExtraSprites();
		extraSprites = null;
		hideGuard();
		clearHints();
		resetHintCount();
		hideSpawned();
		resetActor();
		restoreSpeed();
	}

	public final void resetActions() {
		enableActions();
	}

	private static void hideSpawned() {
		// Only the spawn range from spawnBase up to spawnLimit is touched.
		for (int index = Hero.spawnBase; index < spawnLimit; index++) {
			Box box;
			if ((box = Box.pool[index]) != null && !box.hidden) {
				box.hidden = true;
			}
		}
	}

	private static void growPool() {
		// Grows once the cursor reaches the second-to-last slot: with spawnLimit 20 and spawnNext
		// 19 the pool becomes 25 long, keeping the existing boxes, and poolBuffer is replaced at
		// the new length.
		if (spawnNext >= spawnLimit - 1) {
			Box[] grown = new Box[spawnLimit + 5];
			System.arraycopy(Box.pool, 0, grown, 0, spawnLimit);
			Box.pool = new Box[spawnLimit + 5];
			Box.pool = grown;
			Box.poolBuffer = new Box[spawnLimit + 5];
			spawnLimit += 5;
		}
	}

	public final void spawnSprite(int type, int frame, boolean reuse) {
		spawnSprite(type, frame, reuse, null);
	}

	private void spawnSprite(int type, int frame, boolean reuse, SpawnLink link) {
		// With reuse, the template at spawnIdxB itself is moved and played. Without it, the loop
		// walks from spawnNext to the first hidden box, creating hidden copies of the template
		// where the pool is empty, and ends by resetting spawnNext to spawnBase.
		while (true) {
			if (reuse) {
				// Type 10 goes one tile ahead along facing, is drawn in mode 3 and is tracked as
				// an extra sprite.
				if (type == 10) {
					short[] offset = getDirVec(facing);
					int tile = Game.tileSize;
					Box.pool[spawnIdxB].x = posX + offset[0] * tile;
					Box.pool[spawnIdxB].y = posY + offset[1] * tile;
					Box.pool[spawnIdxB].hidden = false;
					Box.pool[spawnIdxB].play(frame, true);
					Box.pool[spawnIdxB].lifeTime = -2L;
					Box.pool[spawnIdxB].drawMode = 3;
					addExtraSprite(Box.pool[spawnIdxB]);
					return;
				}
				// Type 21 starts its timer before the template is shown at the hero; type 27 is
				// then moved to the hand offset for facing and drawn in mode 1.
				if (type == 21) {
					setupSpawn(type, frame, null);
				}
				Box.pool[spawnIdxB].x = posX;
				Box.pool[spawnIdxB].y = posY;
				Box.pool[spawnIdxB].hidden = false;
				Box.pool[spawnIdxB].play(frame, true);
				Box.pool[spawnIdxB].lifeTime = -2L;
				Box.pool[spawnIdxB].drawMode = 0;
				if (type == 27) {
					short[] offset = getHandOffset(facing);
					Box.pool[spawnIdxB].x = posX + offset[0];
					Box.pool[spawnIdxB].y = posY + offset[1];
					Box.pool[spawnIdxB].drawMode = 1;
				}
				return;
			}
			growPool();
			if (Box.pool[spawnNext] == null) {
				Box.pool[spawnNext] = new Box();
				Box.pool[spawnNext].copyFrom(Box.pool[spawnIdxB]);
				Box.pool[spawnNext].hidden = true;
			}
			if (Box.pool[spawnNext].hidden) {
				// setupSpawn configures the box at spawnNext before it is shown and played.
				setupSpawn(type, frame, link);
				Box.pool[spawnNext].hidden = false;
				Box.pool[spawnNext].play(frame, true);
				spawnNext = spawnBase;
				return;
			}
			spawnNext++;
		}
	}

	private void setupSpawn(int type, int frame, SpawnLink link) {
		// Types 2, 11 and 25 keep one sprite each, in timerTable rows 3, 6 and 25. On their
		// starting frame the previous sprite is hidden, the new index recorded and a lifetime of
		// 35000 or 30000 ms timed; their other frames do nothing here.
		switch (type) {
		case 2:
			if (frame == 5) {
				if (timerTable[3][1] > 0) {
					Box.pool[timerTable[3][1]].hidden = true;
				}
				timerTable[3][1] = spawnNext;
				Box.pool[spawnNext].active = true;
				Box.pool[spawnNext].drawMode = 0;
				Box.pool[spawnNext].startTime = Game.now;
				long duration = 35000L;
				Box.pool[spawnNext].lifeTime = duration;
				startTimer(3, duration);
				// Type 2 also sets shield from the skill effect value for its current level.
				shield = SkillData.skillEffectValue(type, getAttr(type - 1));
				return;
			}
			break;
		case 11:
			if (frame == 6) {
				if (timerTable[6][1] > 0) {
					Box.pool[timerTable[6][1]].hidden = true;
				}
				timerTable[6][1] = spawnNext;
				Box.pool[spawnNext].active = true;
				Box.pool[spawnNext].drawMode = 0;
				Box.pool[spawnNext].startTime = Game.now;
				long duration = 35000L;
				Box.pool[spawnNext].lifeTime = duration;
				startTimer(6, duration);
				return;
			}
			break;
		case 13:
			{
				// Frame 0 makes a timed owner box and registers a SpawnLink for it. Any other
				// frame makes the follow-up box and attaches it to link, which must then be
				// non-null; only updateTimers passes one.
				if (frame == 0) {
					long duration = 2000L;
					Box box;
					(box = Box.pool[spawnNext]).drawMode = 0;
					box.active = false;
					int tile = Game.tileSize;
					// Mode 0 places the box one tile along dir for 8000 ms and stores 1 and
					// casterDir in params. Modes 3 to 8 offset it by the direction vector times 20
					// on x and 16 on y, raised by 4, store the vector times 16 in params 0 and 1
					// and a fixed frame in params[3], and last 5000 ms. Other modes leave the box
					// where it was for 2000 ms.
					if (casterMode == 0) {
						duration = 8000L;
						short[] offset;
						int dx = (offset = getDirVec(dir))[0] * tile;
						int dy = offset[1] * tile;
						box.x = posX + dx;
						box.y = posY + dy;
						box.startTime = Game.now;
						box.lifeTime = duration;
						box.params = new int[4];
						box.params[2] = 1;
						box.params[3] = casterDir;
					} else if (casterMode == 3) {
						short[] offset = getDirVec(dir);
						box.x = posX + offset[0] * 20;
						box.y = posY - 4 + offset[1] * 16;
						duration = 5000L;
						box.startTime = Game.now;
						box.lifeTime = duration;
						box.params = new int[4];
						box.params[0] = offset[0] * 16;
						box.params[1] = offset[1] * 16;
						box.params[2] = 0;
						box.params[3] = 36;
					} else if (casterMode == 4) {
						short[] offset = getDirVec(dir);
						box.x = posX + offset[0] * 20;
						box.y = posY - 4 + offset[1] * 16;
						duration = 5000L;
						box.startTime = Game.now;
						box.lifeTime = duration;
						box.params = new int[4];
						box.params[0] = offset[0] * 16;
						box.params[1] = offset[1] * 16;
						box.params[2] = 0;
						box.params[3] = 32;
					} else if (casterMode == 5) {
						short[] offset = getDirVec(dir);
						box.x = posX + offset[0] * 20;
						box.y = posY - 4 + offset[1] * 16;
						duration = 5000L;
						box.startTime = Game.now;
						box.lifeTime = duration;
						box.params = new int[4];
						box.params[0] = offset[0] * 16;
						box.params[1] = offset[1] * 16;
						box.params[2] = 0;
						box.params[3] = 31;
					} else if (casterMode == 6) {
						short[] offset = getDirVec(dir);
						box.x = posX + offset[0] * 20;
						box.y = posY - 4 + offset[1] * 16;
						duration = 5000L;
						box.startTime = Game.now;
						box.lifeTime = duration;
						box.params = new int[4];
						box.params[0] = offset[0] * 16;
						box.params[1] = offset[1] * 16;
						box.params[2] = 0;
						box.params[3] = 33;
					} else if (casterMode == 7) {
						short[] offset = getDirVec(dir);
						box.x = posX + offset[0] * 20;
						box.y = posY - 4 + offset[1] * 16;
						duration = 5000L;
						box.startTime = Game.now;
						box.lifeTime = duration;
						box.params = new int[4];
						box.params[0] = offset[0] * 16;
						box.params[1] = offset[1] * 16;
						box.params[2] = 0;
						box.params[3] = 34;
					} else if (casterMode == 8) {
						short[] offset = getDirVec(dir);
						box.x = posX + offset[0] * 20;
						box.y = posY - 4 + offset[1] * 16;
						duration = 5000L;
						box.startTime = Game.now;
						box.lifeTime = duration;
						box.params = new int[4];
						box.params[0] = offset[0] * 16;
						box.params[1] = offset[1] * 16;
						box.params[2] = 0;
						box.params[3] = 35;
					}
					startTimer(13, duration);
					addLink(box);
					return;
				}
				Box box = Box.pool[spawnNext];
				// Follow-up boxes last until released; modes 4 and 5 draw in mode 3, mode 8 in
				// mode 1, and modes 0, 3, 6 and 7 in mode 0.
				if (casterMode == 0) {
					box.drawMode = 0;
					box.active = true;
					box.lifeTime = -1L;
				} else if (casterMode == 3) {
					box.drawMode = 0;
					box.active = true;
					box.lifeTime = -1L;
				} else if (casterMode == 4) {
					box.drawMode = 3;
					box.active = true;
					box.lifeTime = -1L;
				} else if (casterMode == 5) {
					box.drawMode = 3;
					box.active = true;
					box.lifeTime = -1L;
				} else if (casterMode == 6) {
					box.drawMode = 0;
					box.active = true;
					box.lifeTime = -1L;
				} else if (casterMode == 7) {
					box.drawMode = 0;
					box.active = true;
					box.lifeTime = -1L;
				} else if (casterMode == 8) {
					box.drawMode = 1;
					box.active = true;
					box.lifeTime = -1L;
				}
				link.attach(box);
				addExtraSprite(box);
				return;
			}
		case 21:
			// Duration grows by one second per level: level 3 gives (5 + 3) * 1000 = 8000 ms.
			startTimer(21, (5 + getAttr(type - 1)) * 1000);
			return;
		case 25:
			if (frame == 3) {
				if (timerTable[25][1] > 0) {
					Box.pool[timerTable[25][1]].hidden = true;
				}
				timerTable[25][1] = spawnNext;
				Box.pool[spawnNext].active = true;
				Box.pool[spawnNext].drawMode = 3;
				Box.pool[spawnNext].startTime = Game.now;
				long duration = 30000L;
				Box.pool[spawnNext].lifeTime = duration;
				startTimer(25, duration);
			}
			break;
		default:
			break;
		}
	}

	private static int linkedAnim(int index) {
		// Offset by 27: index 0 gives 27 and 3 gives 30.
		return 26 + index + 1;
	}

	private short[] getDirVec(int direction) {
		// Unit vectors {x, y}: 0 gives (0, -1), 1 gives (0, 1), 2 gives (-1, 0), 3 gives (1, 0),
		// and any other value (0, 0).
		switch (direction) {
		case 0:
			dirBuffer[0] = 0;
			dirBuffer[1] = -1;
			break;
		case 1:
			dirBuffer[0] = 0;
			dirBuffer[1] = 1;
			break;
		case 2:
			dirBuffer[0] = -1;
			dirBuffer[1] = 0;
			break;
		case 3:
			dirBuffer[0] = 1;
			dirBuffer[1] = 0;
			break;
		default:
			dirBuffer[0] = 0;
			dirBuffer[1] = 0;
			break;
		}
		return dirBuffer;
	}

	private short[] getHandOffset(int direction) {
		// Fixed offsets from the hero position for each facing; an unknown direction leaves the
		// buffer as the previous call left it.
		switch (direction) {
		case 0:
			dirBuffer[0] = 5;
			dirBuffer[1] = -35;
			break;
		case 1:
			dirBuffer[0] = -6;
			dirBuffer[1] = -33;
			break;
		case 2:
			dirBuffer[0] = -2;
			dirBuffer[1] = -39;
			break;
		case 3:
			dirBuffer[0] = 2;
			dirBuffer[1] = -39;
			break;
		default:
			break;
		}
		return dirBuffer;
	}

	public final void spawnAll() {
		// Mode 0 with the five casterDir values -1 to 3 gives five owner boxes at the same spot
		// one tile along dir, differing only in params[3].
		casterMode = 0;
		casterDir = -1;
		spawnSprite(13, 0, false);
		casterDir = 0;
		spawnSprite(13, 0, false);
		casterDir = 1;
		spawnSprite(13, 0, false);
		casterDir = 2;
		spawnSprite(13, 0, false);
		casterDir = 3;
		spawnSprite(13, 0, false);
	}

	public final void initCaster() {
		// Uses sheet 52 with slot 0 and starts hidden; renderCaster shows it when drawing.
		if (casterSprite == null) {
			casterSprite = new Box();
		}
		casterSlot = 0;
		playCaster(casterSlot, false);
		casterSprite.hidden = true;
	}

	private void playCaster(int index, boolean loop) {
		casterSprite.sheet = Animation.sheets[52];
		casterSprite.play(index, loop);
	}

	private void renderCaster(Graphics graphics) {
		// Drawn only with a weapon above plus 4: above plus 9 it plays animation 0, otherwise
		// animation 1.
		if (hasWeapon && casterSprite != null && weaponPlus > 4) {
			if (weaponPlus > 9) {
				casterSprite.play(0, false);
			} else {
				casterSprite.play(1, false);
			}
			short[] anchor;
			// Skips when the first cell of Animation.anchor is -1, 0 or 4. Otherwise the box is
			// placed from the anchor and flipped from the low and high four bits of anchor[3], so
			// 0x10 flips only vertically, and then the anchor is reset.
			if ((anchor = Animation.anchor)[0] == -1 || anchor[0] == 0 || anchor[0] == 4) {
				return;
			}
			casterSprite.x = anchor[1] + 1;
			casterSprite.y = anchor[2] - 8;
			casterSprite.flipX = (anchor[3] & 15) > 0;
			casterSprite.flipY = (anchor[3] & 240) >= 16;
			casterSprite.hidden = false;
			casterSprite.lifeTime = -1L;
			casterSprite.draw(graphics, 0, 0);
			casterSprite.advance();
			Animation.resetAnchor();
		}
	}

	public final void initGuard() {
		if (guardSprite == null) {
			guardSprite = new Box();
		}
		if (Box.pool[spawnIdxB] != null) {
			guardSprite.sheet = Box.pool[spawnIdxB].sheet;
		}
		guardSprite.hidden = true;
	}

	public final void setMoveAnim(int guardMode, int frame, boolean loop) {
		// Does nothing before initGuard has created the box. Mode 1 borrows the sheet of the
		// spawnIdxA template and any other mode that of spawnIdxB, and nothing happens while that
		// template is missing.
		if (guardSprite == null) {
			return;
		}
		guardSlot = guardMode;
		if (guardMode == 1) {
			if (Box.pool[spawnIdxA] == null) {
				return;
			}
			guardSprite.sheet = Box.pool[spawnIdxA].sheet;
		} else {
			if (Box.pool[spawnIdxB] == null) {
				return;
			}
			guardSprite.sheet = Box.pool[spawnIdxB].sheet;
		}
		guardSprite.hidden = false;
		guardSprite.play(frame, loop);
	}

	private boolean isGuardFinished() {
		if (guardSprite == null) {
			return false;
		}
		return guardSprite.finished;
	}

	private boolean renderGuard(Graphics graphics, int x, int y) {
		if (guardSprite != null && !guardSprite.hidden) {
			// Mode 0 sits one unit below posY; other modes sit at half height, 18 above posY. The
			// box is drawn and advanced on each paint while visible.
			if (guardSlot == 0) {
				guardSprite.x = posX;
				guardSprite.y = posY + 1;
			} else {
				guardSprite.x = posX;
				guardSprite.y = posY - (getHeight() >> 1);
			}
			guardSprite.draw(graphics, x, y);
			guardSprite.advance();
			return true;
		}
		return false;
	}

	public final void hideGuard() {
		if (guardSprite != null) {
			// Clearing finished stops paint from hiding it again on the next call.
			guardSprite.finished = false;
			guardSprite.hidden = true;
		}
	}

	public final int nextFrame() {
		// Advances only while running and wraps after getFrameCount, the last valid index of the
		// chosen row; when not running, the first frame is used.
		if (animRunning) {
			frameIndex++;
			if (frameIndex > getFrameCount()) {
				frameIndex = 0;
			}
		} else {
			frameIndex = 0;
		}
		byte frame;
		switch (dir) {
		case 0:
			// Rows depend on direction and weapon plus: dir 2 with plus 6 uses row 17, frames 20,
			// 21, 22 and 25, while plus 8 uses row 13 with five frames. Directions outside 0 to 3
			// give frame 0.
			if (weaponPlus > 7) {
				frame = actionFrames[11][frameIndex];
				break;
			}
			if (weaponPlus > 4) {
				frame = actionFrames[15][frameIndex];
				break;
			}
			frame = actionFrames[0][frameIndex];
			break;
		case 1:
			if (weaponPlus > 7) {
				frame = actionFrames[12][frameIndex];
				break;
			}
			if (weaponPlus > 4) {
				frame = actionFrames[16][frameIndex];
				break;
			}
			frame = actionFrames[1][frameIndex];
			break;
		case 2:
			if (weaponPlus > 7) {
				frame = actionFrames[13][frameIndex];
				break;
			}
			if (weaponPlus > 4) {
				frame = actionFrames[17][frameIndex];
				break;
			}
			frame = actionFrames[2][frameIndex];
			break;
		case 3:
			if (weaponPlus > 7) {
				frame = actionFrames[14][frameIndex];
				break;
			}
			if (weaponPlus > 4) {
				frame = actionFrames[18][frameIndex];
				break;
			}
			frame = actionFrames[3][frameIndex];
			break;
		default:
			frame = 0;
			break;
		}
		return frame;
	}

	public final boolean isAnimDone() {
		// Done at the last frame once stopped, or at any time while held.
		if (frameIndex == getFrameCount() && !animRunning || animHold) {
			return true;
		}
		return false;
	}

	public final boolean isLastFrame() {
		if (frameIndex == getFrameCount()) {
			return true;
		}
		return false;
	}

	public final boolean isSecondLast() {
		if (weaponPlus > 7 && frameIndex == getFrameCount() - 1) {
			return true;
		}
		return false;
	}

	private static int getFrameCount() {
		// Last valid index of the row that nextFrame picks: 2 for three frames, 3 above plus 4,
		// and 4 above plus 7.
		if (weaponPlus > 7) {
			return 4;
		}
		if (weaponPlus > 4) {
			return 3;
		}
		return 2;
	}

	/**
	 * Places the animation in hold state.
	 */
	public final void holdAnim() {
		animHold = true;
	}

	/**
	 * Stops the current animation.
	 */
	public final void stopAnim() {
		animRunning = false;
		frameTimer = 0;
		// -1 keeps isLastFrame false until nextFrame sets a real index.
		frameIndex = -1;
	}

	/**
	 * Resumes a held animation.
	 */
	public final void resumeAnim() {
		frameTimer = 0;
		animRunning = true;
		animHold = false;
	}

	/**
	 * Advances the animation frame timer.
	 */
	public final void tickAnim() {
		if (!animRunning) {
			return;
		}
		// frameTimer reaches 3 on the third call after resumeAnim, which clears animRunning and
		// ends advancement until the next resume.
		frameTimer++;
		if (frameTimer > 2) {
			frameTimer = 0;
			animRunning = false;
		}
	}

	public final void onTick(boolean fast) {
		// Every tenth tick adds the tick count as MP, 10 on the 10th and 20 on the 20th, on top of
		// 2 per tick, or 4 when fast; checkCounter zeroes the count after a 3000 ms pause.
		lastTickTime = System.currentTimeMillis();
		tickCount++;
		if (tickCount % 10 == 0) {
			healMp(tickCount);
		}
		int amount = 2;
		if (fast) {
			amount = 4;
		}
		healMp(amount);
	}

	private static void resetCounter(long tick) {
		tickCount = 0;
		Hero.lastTickTime = tick;
	}

	private void checkCounter(long now) {
		if (now - lastTickTime > 3000L) {
			resetCounter(now);
		}
	}

	public final void die() {
		Game.showTip("\u6b7b\u4ea1", 2);
		dead = true;
		// Plays the row 8 death frame without looping.
		sprite.play(actionFrames[8][0], false);
	}

	public final void setActiveIndex(int index) {
		// Static, so every Hero shares the selected skill; rebuildEquipTable or refreshEquipTable
		// carries it into quick-slot row 3.
		Hero.activeIndex = index;
	}

	public static int getActiveIndex() {
		return activeIndex;
	}

	private void showRewardMsg(int kind) {
		// Group 0 raises experience by half, group 1 adds half the current damage, group 2 half
		// the hit rate and group 3 adds 50 to Deputy.bonusPercent; each shows its own tip.
		switch (kind) {
		case 0:
			addExpPercent(50);
			Game.showTip("\u4e66\u7c4d\u5df2\u96c6\u9f50!", 2);
			return;
		case 1:
			addAttackPctBonus(50);
			Game.showTip("\u79d8\u5b9d\u5df2\u96c6\u9f50!", 2);
			return;
		case 2:
			addHitRatePct(50);
			Game.showTip("\u540d\u9a6c\u5df2\u96c6\u9f50!", 2);
			return;
		case 3:
			addDeputyBonus(50);
			Game.showTip("\u7389\u77f3\u5df2\u96c6\u9f50!", 2);
			break;
		default:
			break;
		}
	}

	// Ties a spawned sprite to the follow-up sprite it triggers.
	private final class SpawnLink {
		/**
		 * owner is the timed box made by setupSpawn on frame 0, and linked is the follow-up box
		 * attached later. release hides both and sets lifeTime to -1, the value updateTimers
		 * treats as finished.
		 */
		public Box owner;
		private Box linked;

		SpawnLink(Box owner) {
			this.owner = owner;
		}

		public final void attach(Box linked) {
			this.linked = linked;
			this.linked.x = owner.x;
			this.linked.y = owner.y;
		}

		public final void release() {
			owner.hidden = true;
			owner.lifeTime = -1L;
			if (linked != null) {
				linked.hidden = true;
				linked.active = false;
				linked.lifeTime = -1L;
			}
		}
	}

}
